/*
 * Stand-in for the native core libmeshclient.so (the mesh engine behind MeshClientNative).
 * It does no routing: it keeps a table of Bluetooth (type 0) and IP (type 1) peers, holds the
 * sockets of connected peers, counts the bytes read from them, answers the connect rounds of
 * triggerConnections/tryOneConnection and keeps the settings and the byte credit it is given,
 * writing the settings to <dataDir>/core_settings.dat.
 * Every callback to MeshClientApplication.Callbacks is made from run(), on the Java thread that
 * calls it; the other entry points change the state under a mutex and wake run() through a pipe.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define N(ret, name) JNIEXPORT ret JNICALL Java_com_elrora_android_MeshClient_MeshClientNative_##name
#define VERSION 1
#define MAX_PEERS 64
#define IP_PORT "1082"
#define CONNECT_TIMEOUT_MS 20000.0

struct peer { char mac[48]; int type, port, connectable, fd, dialing; };
struct attempt { char mac[48]; int port, connectable; };

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static int wake_fd[2] = { -1, -1 };
static unsigned gen; /* bumped by init: a run() of an earlier init returns */
static jobject callbacks;
static jmethodID m_connect, m_complete, m_first, m_list, m_stats;
static char data_dir[4096];
static struct peer peers[MAX_PEERS];
static int npeers, next_try;
static struct attempt todo[MAX_PEERS];
static int ntodo, pending, complete_due, list_due, first_done;
static char first_name[48];
static int enabled = 1, bt_on = 1, internet;
static long long down, sent_down; /* nothing is written to peers, so no bytes count up */
static double last_stats;
static int divert_fd = -1, listen_fd = -1, user_active, credit_on;
static long long credit;
static char *name, *os_stats, *bssids, *beacon_str, *origin;

static void wake(void)
{
	char c = 1;
	if (write(wake_fd[1], &c, 1) < 0) { /* pipe full: run() is already due */ }
}

static void copy(JNIEnv *env, jstring s, char *buf, size_t n)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	snprintf(buf, n, "%s", c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
}

static char *keep(JNIEnv *env, jstring s, char *old)
{
	const char *c = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
	free(old);
	old = strdup(c ? c : "");
	if (c)
		(*env)->ReleaseStringUTFChars(env, s, c);
	return old;
}

static void upper(char *s)
{
	for (; *s; s++)
		if (*s >= 'a' && *s <= 'z')
			*s -= 'a' - 'A';
}

static double now(void)
{
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return t.tv_sec + t.tv_nsec / 1e9;
}

#define S(s) ((s) ? (s) : "")

/* <dataDir>/core_settings.dat: the settings last given, one "key value" a line, replaced whole; under mu */
static void save_settings(void)
{
	char path[4200], tmp[4200];
	snprintf(path, sizeof path, "%s/core_settings.dat", data_dir);
	snprintf(tmp, sizeof tmp, "%s/core_settings.tmp", data_dir);
	FILE *f = data_dir[0] ? fopen(tmp, "w") : NULL;
	if (!f)
		return;
	fprintf(f, "name %s\nos_stats %s\nbssids %s\nbeacon %s\norigin %s\nuser_active %d\nbluetooth %d\n",
		S(name), S(os_stats), S(bssids), S(beacon_str), S(origin), user_active, bt_on);
	fclose(f);
	rename(tmp, path);
}

static struct peer *find(const char *mac)
{
	for (int i = 0; i < npeers; i++)
		if (!strcmp(peers[i].mac, mac))
			return &peers[i];
	return NULL;
}

static struct peer *add(const char *mac, int type)
{
	struct peer *p = find(mac);
	if (p || npeers == MAX_PEERS)
		return p;
	p = &peers[npeers++];
	memset(p, 0, sizeof *p);
	snprintf(p->mac, sizeof p->mac, "%s", mac);
	p->type = type;
	p->fd = -1;
	list_due = 1;
	return p;
}

static int connected(const struct peer *p)
{
	return p->fd >= 0 && !p->dialing;
}

static void drop(struct peer *p)
{
	if (p->fd < 0)
		return;
	if (!p->dialing)
		list_due = 1;
	close(p->fd);
	p->fd = -1;
	p->dialing = 0;
}

static void attach(struct peer *p, int fd)
{
	if (p->fd != fd)
		drop(p);
	p->fd = fd;
	p->dialing = 0;
	list_due = 1;
	if (!first_done) {
		first_done = 1;
		snprintf(first_name, sizeof first_name, "%s", p->mac);
	}
}

/* Takes a connected socket from Java; it is closed when the peer may not connect now. */
static void pass(JNIEnv *env, jint fd, jstring jmac)
{
	char mac[48];
	copy(env, jmac, mac, sizeof mac);
	upper(mac);
	pthread_mutex_lock(&mu);
	struct peer *p = add(mac, 0);
	if (p && enabled && (p->type != 0 || bt_on))
		attach(p, fd);
	else
		close(fd);
	pthread_mutex_unlock(&mu);
	wake();
}

/* Opens the TCP connection of an IP peer; run() sees it complete. */
static void dial(struct peer *p)
{
	struct addrinfo hints = { .ai_socktype = SOCK_STREAM, .ai_flags = AI_NUMERICSERV }, *ai;
	if (!enabled || p->fd >= 0 || getaddrinfo(p->mac, IP_PORT, &hints, &ai))
		return;
	int fd = socket(ai->ai_family, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
	if (fd >= 0 && (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0 || errno == EINPROGRESS)) {
		p->fd = fd;
		p->dialing = 1;
	} else if (fd >= 0) {
		close(fd);
	}
	freeaddrinfo(ai);
}

/* Queues connect requests for Bluetooth peers that are not connected, at most max of them. */
static void try_connections(int max)
{
	int queued = 0, start = next_try;
	for (int k = 0; k < npeers && queued < max && enabled && bt_on && ntodo < MAX_PEERS; k++) {
		int i = (start + k) % npeers;
		struct peer *p = &peers[i];
		if (p->type != 0 || p->fd >= 0)
			continue;
		snprintf(todo[ntodo].mac, sizeof todo[ntodo].mac, "%s", p->mac);
		todo[ntodo].port = p->port;
		todo[ntodo++].connectable = p->connectable;
		queued++;
		next_try = (i + 1) % npeers;
	}
	pending += queued;
	if (!pending)
		complete_due = 1;
}

static void json_str(char **o, const char *s)
{
	*(*o)++ = '"';
	for (; *s; s++) {
		unsigned char c = *s;
		if (c == '"' || c == '\\')
			*o += sprintf(*o, "\\%c", c);
		else if (c < 0x20)
			*o += sprintf(*o, "\\u%04x", c);
		else
			*(*o)++ = c;
	}
	*(*o)++ = '"';
}

static void peer_list_json(char *o)
{
	int any = 0;
	for (int i = 0; i < npeers; i++)
		any |= connected(&peers[i]);
	o += sprintf(o, "{\"hops\": %d, \"peer_list\": [", internet ? 0 : any ? 1 : -1);
	for (int i = 0; i < npeers; i++) {
		o += sprintf(o, "%s{\"mac\": ", i ? ", " : "");
		json_str(&o, peers[i].mac);
		o += sprintf(o, ", \"name\": \"\", \"hops\": %d, \"type\": %d, \"peers\": []}",
			connected(&peers[i]) ? 0 : -1, peers[i].type);
	}
	strcpy(o, "]}");
}

static void check(JNIEnv *env)
{
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

JNIEXPORT jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	if (pipe2(wake_fd, O_NONBLOCK | O_CLOEXEC))
		return JNI_ERR;
	return JNI_VERSION_1_6;
}

N(jint, getLibraryVersion)(JNIEnv *env, jclass c) { return VERSION; }

N(void, preInit)(JNIEnv *env, jclass c) {}

N(void, init)(JNIEnv *env, jclass c, jstring version, jobject cb, jstring apk, jstring dataDir, jstring cacheDir)
{
	jclass k = (*env)->GetObjectClass(env, cb);
	pthread_mutex_lock(&mu);
	gen++;
	if (callbacks)
		(*env)->DeleteGlobalRef(env, callbacks);
	callbacks = (*env)->NewGlobalRef(env, cb);
	m_connect = (*env)->GetMethodID(env, k, "connect", "(Ljava/lang/String;IZD)V");
	m_complete = (*env)->GetMethodID(env, k, "connection_attempts_complete", "(II)V");
	m_first = (*env)->GetMethodID(env, k, "first_peer", "(Ljava/lang/String;)V");
	m_list = (*env)->GetMethodID(env, k, "peer_list", "(Ljava/lang/String;)V");
	m_stats = (*env)->GetMethodID(env, k, "stats", "(JJJ)V");
	copy(env, dataDir, data_dir, sizeof data_dir);
	for (int i = 0; i < npeers; i++)
		drop(&peers[i]);
	npeers = next_try = ntodo = pending = complete_due = list_due = first_done = internet = 0;
	bt_on = 1;
	down = sent_down = 0;
	save_settings();
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, run)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	unsigned my = gen;
	jobject cb = callbacks ? (*env)->NewLocalRef(env, callbacks) : NULL;
	pthread_mutex_unlock(&mu);
	if (!cb)
		return;
	for (;;) {
		struct attempt a[MAX_PEERS];
		struct pollfd pf[MAX_PEERS + 1] = { { .fd = wake_fd[0], .events = POLLIN } };
		int idx[MAX_PEERS + 1], n = 1, na, complete = -1, list = 0, timeout = -1, stats = 0;
		char first[48] = "", json[MAX_PEERS * 400 + 64];
		long long d, cr;

		/* take the work that is due, under the lock */
		pthread_mutex_lock(&mu);
		if (gen != my) {
			pthread_mutex_unlock(&mu);
			wake(); /* the wake-up this run may have taken belongs to the newer run */
			return;
		}
		na = ntodo;
		memcpy(a, todo, sizeof a[0] * ntodo);
		ntodo = 0;
		if (first_done == 1) {
			first_done = 2;
			strcpy(first, first_name);
		}
		if ((list = list_due)) {
			list_due = 0;
			peer_list_json(json);
		}
		if (complete_due) {
			complete_due = 0;
			complete = 0;
			for (int i = 0; i < npeers; i++)
				complete += connected(&peers[i]);
		}
		d = down;
		cr = credit;
		if (d != sent_down) {
			double wait = last_stats + 1.0 - now();
			if (wait <= 0) {
				stats = 1;
				sent_down = d;
				last_stats = now();
			} else {
				timeout = (int) (wait * 1000) + 1;
			}
		}
		for (int i = 0; i < npeers; i++) {
			if (peers[i].fd < 0)
				continue;
			pf[n].fd = peers[i].fd;
			pf[n].events = peers[i].dialing ? POLLOUT : POLLIN;
			idx[n++] = i;
		}
		int inet = internet;
		pthread_mutex_unlock(&mu);

		/* the callbacks, without the lock */
		for (int i = 0; i < na; i++) {
			jstring s = (*env)->NewStringUTF(env, a[i].mac);
			(*env)->CallVoidMethod(env, cb, m_connect, s, a[i].port, (jboolean) a[i].connectable, CONNECT_TIMEOUT_MS);
			check(env);
			(*env)->DeleteLocalRef(env, s);
		}
		if (first[0]) {
			jstring s = (*env)->NewStringUTF(env, first);
			(*env)->CallVoidMethod(env, cb, m_first, s);
			check(env);
			(*env)->DeleteLocalRef(env, s);
		}
		if (list) {
			jstring s = (*env)->NewStringUTF(env, json);
			(*env)->CallVoidMethod(env, cb, m_list, s);
			check(env);
			(*env)->DeleteLocalRef(env, s);
		}
		if (stats) {
			(*env)->CallVoidMethod(env, cb, m_stats, (jlong) d, (jlong) 0, (jlong) cr);
			check(env);
		}
		if (complete >= 0) {
			(*env)->CallVoidMethod(env, cb, m_complete, (jint) complete, (jint) inet);
			check(env);
		}
		if (na || first[0] || list || stats || complete >= 0)
			timeout = 0;

		/* wait for work: a wake-up, peer data, a finished connect or the next stats */
		if (poll(pf, n, timeout) <= 0)
			continue;
		char buf[16384];
		while (read(wake_fd[0], buf, sizeof buf) > 0) {}
		pthread_mutex_lock(&mu);
		for (int j = 1; j < n && gen == my; j++) {
			struct peer *p = &peers[idx[j]];
			if (!pf[j].revents || idx[j] >= npeers || p->fd != pf[j].fd)
				continue;
			if (p->dialing) {
				int err = 0;
				socklen_t len = sizeof err;
				getsockopt(p->fd, SOL_SOCKET, SO_ERROR, &err, &len);
				if (err)
					drop(p);
				else
					attach(p, p->fd);
				continue;
			}
			ssize_t r = read(p->fd, buf, sizeof buf);
			if (r > 0) {
				down += r;
				if (credit_on)
					credit -= r;
			} else if (r == 0 || (errno != EAGAIN && errno != EINTR)) {
				drop(p);
			}
		}
		pthread_mutex_unlock(&mu);
	}
}

N(void, setName)(JNIEnv *env, jclass c, jstring s)
{
	pthread_mutex_lock(&mu);
	name = keep(env, s, name);
	save_settings();
	pthread_mutex_unlock(&mu);
}

N(void, setOSStats)(JNIEnv *env, jclass c, jstring s)
{
	pthread_mutex_lock(&mu);
	os_stats = keep(env, s, os_stats);
	save_settings();
	pthread_mutex_unlock(&mu);
}

N(void, setBSSIDs)(JNIEnv *env, jclass c, jstring s)
{
	pthread_mutex_lock(&mu);
	bssids = keep(env, s, bssids);
	save_settings();
	pthread_mutex_unlock(&mu);
}

N(void, beacon)(JNIEnv *env, jclass c, jstring mac, jint channel, jstring jname, jstring jlocation, jboolean connectable)
{
	char m[48], n[256], l[256], b[600];
	copy(env, mac, m, sizeof m);
	copy(env, jname, n, sizeof n);
	copy(env, jlocation, l, sizeof l);
	snprintf(b, sizeof b, "%s %d %s %s %d", m, channel, n, l, connectable);
	pthread_mutex_lock(&mu);
	free(beacon_str);
	beacon_str = strdup(b);
	save_settings();
	pthread_mutex_unlock(&mu);
}

N(void, setUserActive)(JNIEnv *env, jclass c, jboolean active)
{
	pthread_mutex_lock(&mu);
	user_active = active;
	save_settings();
	pthread_mutex_unlock(&mu);
}

N(void, setEnabled)(JNIEnv *env, jclass c, jboolean on)
{
	pthread_mutex_lock(&mu);
	enabled = on;
	for (int i = 0; i < npeers && !on; i++)
		drop(&peers[i]);
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, setBluetoothState)(JNIEnv *env, jclass c, jboolean on)
{
	pthread_mutex_lock(&mu);
	bt_on = on;
	save_settings();
	for (int i = 0; i < npeers && !on; i++)
		if (peers[i].type == 0)
			drop(&peers[i]);
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, disconnectWifiDirectPeers)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	for (int i = 0; i < npeers; i++)
		if (peers[i].type == 1)
			drop(&peers[i]);
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, internetConnection)(JNIEnv *env, jclass c, jboolean on, jboolean wifi, jstring jorigin)
{
	pthread_mutex_lock(&mu);
	if (internet != on)
		list_due = 1;
	internet = on;
	origin = keep(env, jorigin, origin);
	save_settings();
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, insertIPPeer)(JNIEnv *env, jclass c, jstring address)
{
	char a[48];
	copy(env, address, a, sizeof a);
	pthread_mutex_lock(&mu);
	struct peer *p = add(a, 1);
	if (p)
		dial(p);
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, insertPeer)(JNIEnv *env, jclass c, jstring jmac, jint port, jboolean destructive, jboolean paired, jboolean connectable)
{
	char mac[48], path[4200], line[64];
	copy(env, jmac, mac, sizeof mac);
	upper(mac);
	pthread_mutex_lock(&mu);
	struct peer *p = add(mac, 0);
	if (p) {
		p->port = port;
		p->connectable = connectable;
	}
	/* <dataDir>/peer_cache.dat: one MAC a line */
	snprintf(path, sizeof path, "%s/peer_cache.dat", data_dir);
	FILE *f = data_dir[0] ? fopen(path, "a+") : NULL;
	if (f) {
		int found = 0;
		rewind(f);
		while (!found && fgets(line, sizeof line, f))
			found = !strncmp(line, mac, strlen(mac)) && line[strlen(mac)] == '\n';
		if (!found)
			fprintf(f, "%s\n", mac);
		fclose(f);
	}
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, fetchPeerList)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	list_due = 1;
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, passConnectedSocket)(JNIEnv *env, jclass c, jint fd, jstring mac, jint channel, jstring addr)
{
	pass(env, fd, mac);
}

N(void, passConnectedSocketData)(JNIEnv *env, jclass c, jint fd, jstring mac, jint channel, jstring addr)
{
	pass(env, fd, mac);
}

N(void, passListeningSocket)(JNIEnv *env, jclass c, jint fd) { listen_fd = fd; }

N(void, passListeningSocketData)(JNIEnv *env, jclass c, jint fd) { listen_fd = fd; }

N(void, triggerConnections)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	try_connections(MAX_PEERS);
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, tryOneConnection)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	try_connections(1);
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, connectAttemptComplete)(JNIEnv *env, jclass c, jboolean attempted, jboolean success, jdouble duration)
{
	pthread_mutex_lock(&mu);
	if (pending > 0 && --pending == 0)
		complete_due = 1;
	pthread_mutex_unlock(&mu);
	wake();
}

N(void, insertDivertFile)(JNIEnv *env, jclass c, jint fd)
{
	pthread_mutex_lock(&mu);
	if (divert_fd >= 0 && divert_fd != fd)
		close(divert_fd);
	divert_fd = fd;
	pthread_mutex_unlock(&mu);
}

N(void, closeDivertFile)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	if (divert_fd >= 0)
		close(divert_fd);
	divert_fd = -1;
	pthread_mutex_unlock(&mu);
}

N(void, revoked)(JNIEnv *env, jclass c)
{
	Java_com_elrora_android_MeshClient_MeshClientNative_closeDivertFile(env, c);
}

N(void, enableCredit)(JNIEnv *env, jclass c) { credit_on = 1; }

N(void, disableCredit)(JNIEnv *env, jclass c) { credit_on = 0; }

N(jboolean, isCreditEnabled)(JNIEnv *env, jclass c) { return credit_on; }

N(jlong, getBytesCredit)(JNIEnv *env, jclass c)
{
	pthread_mutex_lock(&mu);
	long long v = credit;
	pthread_mutex_unlock(&mu);
	return v;
}

N(void, purchaseCredit)(JNIEnv *env, jclass c, jlong bytes)
{
	pthread_mutex_lock(&mu);
	credit += bytes;
	pthread_mutex_unlock(&mu);
}
