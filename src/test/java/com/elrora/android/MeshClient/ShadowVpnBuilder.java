package com.elrora.android.MeshClient;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The device's VPN interface (robolectric.properties names it): the framework's Builder parses addresses with
 * an Android-only InetAddress method the JVM lacks, and Robolectric has no tunnel. Here the builder takes its
 * settings as given and establish() opens a tunnel file whose descriptor the app detaches for itself.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
	/** Each tunnel's descriptor now belongs to whoever detached it: kept reachable so Java never closes it. */
	private static final List<ParcelFileDescriptor> tunnels = new ArrayList<ParcelFileDescriptor>();
	static File tunnel;

	@RealObject
	private VpnService.Builder builder;

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		return builder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		return builder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() throws IOException {
		tunnel = File.createTempFile("tun", null);
		tunnel.deleteOnExit();
		RandomAccessFile file = new RandomAccessFile(tunnel, "rw");
		final int fd = descriptor(tunnel);
		ParcelFileDescriptor p = new ParcelFileDescriptor(file.getFD()) {
			@Override
			public int detachFd() {
				return fd;
			}
		};
		tunnels.add(p);
		return p;
	}

	/** The number of this process's open descriptor on file, or -1. */
	static int descriptor(File file) throws IOException {
		Path path = file.toPath().toRealPath();
		try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
			for (Path fd : (Iterable<Path>) fds::iterator) {
				try {
					if (Files.readSymbolicLink(fd).equals(path)) {
						return Integer.parseInt(fd.getFileName().toString());
					}
				} catch (IOException e) {
					// closed meanwhile
				}
			}
		}
		return -1;
	}
}
