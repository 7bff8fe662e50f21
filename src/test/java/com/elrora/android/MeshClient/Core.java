package com.elrora.android.MeshClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * What the core stand-in keeps in the app's files: the settings it was last given (core_settings.dat) and the
 * devices it was told of (peer_cache.dat).
 */
class Core {
	static String setting(String key) throws IOException {
		for (String line : Files.readAllLines(file("core_settings.dat").toPath())) {
			if (line.startsWith(key + " ")) {
				return line.substring(key.length() + 1);
			}
		}
		return null;
	}

	static String peerCache() throws IOException {
		File f = file("peer_cache.dat");
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
	}

	private static File file(String name) {
		return new File(MeshClientApplication.singleton.getFilesDir(), name);
	}
}
