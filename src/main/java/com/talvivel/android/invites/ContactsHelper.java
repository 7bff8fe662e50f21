/*
 * Turns one row of a contacts data cursor into a small string map that describes either an email
 * address or a phone number, with a readable label for its type. getContact reads fixed column
 * positions. It hands the raw type code and custom label to getEmailType or getPhoneType. Those
 * translate the code through static lookup tables that are built lazily and shared by every later
 * call.
 */
package com.talvivel.android.invites;

import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.HashMap;

public class ContactsHelper {
    /**
     * Built on first use by getEmailType and kept for the life of the process. Keys are type codes
     * in decimal string form, so they match the string the cursor returns directly.
     */
    private static HashMap<String, String> _emailTypes = null;
    private static HashMap<String, String> _phoneTypes = null;

    public static HashMap<String, String> getContact(Cursor contact) {
        // Columns are read by position, so the cursor's projection must put the display name at 2
        // and the mime type at 4. Email value, type and label must sit at 5 to 7, and phone value,
        // type and label at 8 to 10.
        String mime = contact.getString(4);
        String name = contact.getString(2);
        String emailValue = contact.getString(5);
        String emailType = contact.getString(6);
        String emailLabel = contact.getString(7);
        String phoneValue = contact.getString(8);
        String phoneType = contact.getString(9);
        String phoneLabel = contact.getString(10);

        HashMap<String, String> entry = new HashMap<String, String>();
        // Any mime type other than the email item type is treated as a phone row. A null mime
        // value throws here.
        String type = mime.equalsIgnoreCase(Email.CONTENT_ITEM_TYPE) ? "email" : "phone";
        entry.put("type", type);
        entry.put("name", name);
        // Only the value and label matching the chosen type are kept; the other kind's columns are
        // ignored.
        entry.put("value", type.equalsIgnoreCase("email") ? emailValue : phoneValue);
        entry.put("label", type.equalsIgnoreCase("email") ? getEmailType(emailType,
                emailLabel) : getPhoneType(phoneType, phoneLabel));
        return entry;
    }

    public static String getEmailType(String emailType, String emailLabel) {
        if (_emailTypes == null) {
            _emailTypes = new HashMap<String, String>();
            _emailTypes.put(Integer.toString(Email.TYPE_HOME), "Home");
            _emailTypes.put(Integer.toString(Email.TYPE_WORK), "Work");
            _emailTypes.put(Integer.toString(Email.TYPE_OTHER), "Other");
            _emailTypes.put(Integer.toString(Email.TYPE_MOBILE), "Mobile");
        }
        // A code with no entry, such as the custom type, falls back to the row's own label, and to
        // Other when that label is null.
        String typeName = _emailTypes.get(emailType);
        if (typeName == null)
            typeName = emailLabel == null? "Other" : emailLabel;
        return typeName;
    }

    public static String getPhoneType(String phoneType, String phoneLabel) {
        if (_phoneTypes == null) {
            _phoneTypes = new HashMap<String, String>();
            _phoneTypes.put(Integer.toString(Phone.TYPE_HOME), "Home");
            _phoneTypes.put(Integer.toString(Phone.TYPE_MOBILE), "Mobile");
            _phoneTypes.put(Integer.toString(Phone.TYPE_WORK), "Work");
            _phoneTypes.put(Integer.toString(Phone.TYPE_FAX_WORK), "Work Fax");
            _phoneTypes.put(Integer.toString(Phone.TYPE_FAX_HOME), "Home Fax");
            _phoneTypes.put(Integer.toString(Phone.TYPE_PAGER), "Pager");
            _phoneTypes.put(Integer.toString(Phone.TYPE_OTHER), "Other");
            _phoneTypes.put(Integer.toString(Phone.TYPE_CALLBACK), "Callback");
            _phoneTypes.put(Integer.toString(Phone.TYPE_CAR), "Car");
            _phoneTypes.put(Integer.toString(Phone.TYPE_COMPANY_MAIN), "Company Main");
            _phoneTypes.put(Integer.toString(Phone.TYPE_ISDN), "ISDN");
            _phoneTypes.put(Integer.toString(Phone.TYPE_MAIN), "Main");
            _phoneTypes.put(Integer.toString(Phone.TYPE_OTHER_FAX), "Other Fax");
            _phoneTypes.put(Integer.toString(Phone.TYPE_RADIO), "Radio");
            _phoneTypes.put(Integer.toString(Phone.TYPE_TELEX), "Telex");
            _phoneTypes.put(Integer.toString(Phone.TYPE_TTY_TDD), "TTY TDD");
            _phoneTypes.put(Integer.toString(Phone.TYPE_WORK_MOBILE), "Work Mobile");
            _phoneTypes.put(Integer.toString(Phone.TYPE_WORK_PAGER), "Work Pager");
            _phoneTypes.put(Integer.toString(Phone.TYPE_ASSISTANT), "Assistant");
            _phoneTypes.put(Integer.toString(Phone.TYPE_MMS), "MMS");
        }
        // Same lookup and fallback as getEmailType, over the larger set of phone type codes.
        String typeName = _phoneTypes.get(phoneType);
        if (typeName == null)
            typeName = phoneLabel == null ? "Other" : phoneLabel;
        return typeName;
    }
}
