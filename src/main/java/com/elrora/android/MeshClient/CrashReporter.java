/*
 * Finds native crash dumps in the app's files directory, packs each one into a single-entry zip
 * and uploads that zip as a multipart POST. sendCrashReport drives the flow: for each ".dmp" file
 * it calls zipOneFile, passes the returned path to httpPostCrashDump, deletes the zip whatever the
 * outcome, and deletes the dump unless the upload failed. Both helpers report problems through
 * ErrorReporter.r and signal them with a null path or a false result instead of throwing. The
 * upload takes the app version and crash id from the dump's file name, so the naming layout
 * "<version>_<id>.<ext>" matters.
 */
package com.elrora.android.MeshClient;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class CrashReporter 
{
        public static final String TAG = "CrashReporter";
        /**
         * Writes srcFileName into a sibling archive named by appending ".zip", so
         * "dir/1.4_ab12.dmp" becomes "dir/1.4_ab12.dmp.zip", and returns that path. It returns
         * null if opening, reading or writing throws.
         */
        static String zipOneFile(String srcFileName)
        {
                String dstFileName = srcFileName+".zip";
                Log.d("meshclient", "zipOneFile(): zipping " + srcFileName + " to " +dstFileName);
                try
                {
                        // One size is used for both the read buffer and the BufferedInputStream.
                        int bufSize = 4096;
                        FileOutputStream dest = new FileOutputStream(dstFileName);
                        ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                        byte data[] = new byte[bufSize];
                        FileInputStream srcStream = new FileInputStream(srcFileName);
                        BufferedInputStream origin = new BufferedInputStream(srcStream, bufSize);
                    
                        // Without a '/', lastIndexOf gives -1 and the +1 keeps the whole name.
                        String zipEntryName = srcFileName.substring(srcFileName.lastIndexOf("/")+1);
                        ZipEntry fentry = new ZipEntry(zipEntryName); //note! remove the relative path of the file
                        out.putNextEntry(fentry);

                        int count;
                        // read returns -1 at end of file; each chunk of up to 4096 bytes goes into
                        // the single open entry.
                        while ((count = origin.read(data, 0, bufSize)) != -1)
                           out.write(data, 0, count);
                         
                        origin.close();
                        // Closing the zip stream finishes the entry and writes the archive's
                        // central directory; without it the zip cannot be read.
                        out.close();
                }
                catch (Exception e)
                {
                        ErrorReporter.r("zipOneFile",e);
                        // A null path tells sendCrashReport there is nothing to upload.
                        dstFileName = null;
                }
            
                return dstFileName;
        }

        
        
        
        /**
         * Returns false when anything throws or the server answers with a code other than 200. It
         * returns true otherwise, including when the file name has no '_', in which case nothing
         * is sent.
         */
        static boolean httpPostCrashDump(String crashDumpPath)
        {
            Log.d(TAG, "httpPostCrashDump(): uploading crash report "+crashDumpPath);
            // false only for an upload that failed
            boolean sent = true;

            try
            {
                String urlServer = "https://crash-upload.example/android/crashrptandroid.php";
                File f = new File(crashDumpPath);
                String name = f.getName();
                // Example: "1.4_ab12.dmp.zip" gives appversion "1.4". The remainder is
                // "ab12.dmp.zip", and the first '.' after the underscore cuts crashguid to "ab12".
                int usPos = name.indexOf('_');
                if (usPos != -1)
                {
                    String appVer = name.substring(0, usPos);
                    name = name.substring(usPos+1, name.length());
                    int dotPos = name.indexOf('.');
                    // If no '.' follows the underscore, dotPos is -1, substring throws, and the
                    // catch makes the result false.
                    String guid = name.substring(0, dotPos);
                    urlServer += "?appversion="+appVer+"&crashguid="+guid;
                    String boundary = "0xKhTmLbOuNdArY";
                    // Each read is capped at 1 MiB.
                    int maxBufferSize = 1*1024*1024;
                    FileInputStream fileInputStream = new FileInputStream(new File(crashDumpPath) );
                    URL url = new URL(urlServer);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(15000);
                    connection.setReadTimeout(15000);

                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    connection.setUseCaches(false);

                    connection.setRequestMethod("POST");
                    // This boundary must match the delimiter lines written into the body at 91 and
                    // 106.
                    connection.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundary);

                    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
                    outputStream.writeBytes("--" + boundary + "\r\n");
                    // The second CRLF ends the part headers, so the file bytes follow directly.
                    outputStream.writeBytes("Content-Disposition: form-data; name=\"crashrpt\";filename=\"crashrpt\"" + "\r\n"+"\r\n");

                    // For an empty file, available() is 0, the buffer has length zero, read
                    // returns 0 and the loop writes nothing.
                    int bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = fileInputStream.read(buffer, 0, bufferSize);

                    // The loop stops once read returns 0 (nothing available) or -1 (end of file).
                    while(bytesRead > 0)
                    {
                        outputStream.write(buffer, 0, bytesRead);
                        bufferSize = Math.min(fileInputStream.available(), maxBufferSize);
                        bytesRead = fileInputStream.read(buffer, 0, bufferSize);
                    }

                    // The trailing "--" marks the closing boundary of the multipart body.
                    outputStream.writeBytes("\r\n--" + boundary + "--" + "\r\n");
                    // Asking for the response code finishes the request and waits for the reply,
                    // bounded by the 15-second timeouts set above.
                    int serverResponseCode = connection.getResponseCode();
                    String serverResponseMessage = connection.getResponseMessage();
                    Log.d(TAG, "httpPostCrashDump(): server response: "+serverResponseCode+" "+serverResponseMessage);
                    // Only HTTP 200 counts as delivered; any other status keeps the dump for a
                    // later attempt.
                    sent = serverResponseCode == HttpURLConnection.HTTP_OK;

                    fileInputStream.close();
                    outputStream.flush();
                    outputStream.close();
                }
            }
            catch (Exception e)
            {
              ErrorReporter.r("httpPostCrashDump", e);
              sent = false;
            }
            return sent;
        }

        /**
         * Needs MeshClientApplication.singleton to be set. It runs on the native thread before
         * init, so the uploads happen off the caller's thread.
         */
        static void sendCrashReport()
        {
             Log.d(TAG, "sendCrashReport()");

             String crashesDir = MeshClientApplication.singleton.getFilesDir().toString();
             File crashesDirectory = new File(crashesDir);
             // list() yields bare names, so the full path is rebuilt at 138.
             String[] files = crashesDirectory.list();
             for (int i=0; i<files.length; i++)
             {
                 String fileName = files[i];
                 // Only ".dmp" files are handled; the ".zip" files made here never match.
                 if (fileName.endsWith(".dmp"))
                 {

                     String crashFilePath = crashesDir+"/"+fileName;
                     String zippedCrashPath = zipOneFile(crashFilePath);
                     if (zippedCrashPath != null)
                     {
            
                         File zippedFile = new File(zippedCrashPath);
                         // The length is read before deleting only so it can be logged.
                         long zfLen = zippedFile.length();
                         boolean sent = httpPostCrashDump(zippedCrashPath);
                         Log.d(TAG, "deleting " + zippedCrashPath + " of size: "+zfLen);
                         // The zip is removed on success and on failure alike; a later run zips
                         // the dump again.
                         zippedFile.delete();
                         // a dump whose upload failed stays for the next report
                         if (!sent)
                             continue;
                     }
                     // Reached after a successful upload and also when zipping returned null, so a
                     // dump that cannot be zipped is deleted without being sent.
                     File crashFile = new File(crashFilePath);
                     long len = crashFile.length();
                     Log.d(TAG, "deleting " + crashFilePath + " of size: "+len);
                     crashFile.delete();
                 }
             }
             
        }
}
