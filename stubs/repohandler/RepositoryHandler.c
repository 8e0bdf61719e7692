/*
 * Stand-in for the native repository library behind mellevex.util.RepositoryHandler: its 13 native
 * methods, working on plain folders.
 *
 * A repository is a folder. Its storage areas are <repo>/<m> for each name m in the comma-separated
 * mountPoints key of <repo>/repository.cfg; without that file or key, <repo> itself is the single
 * area. A resource (a relative name, may contain '/') stands at <area>/<resource>. A lock of a
 * resource is the file <repo>/.<resource, '%' and '/' encoded>.lock holding the locker's pid.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <fcntl.h>
#include <ftw.h>
#include <limits.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <unistd.h>

/* The bits of mellevex.repohandler.ResourceStatus */
#define OK          0
#define DIRTY       1
#define CONFLICTING 2
#define MISSING     4
#define ERRONEOUS   8

#define MAX_AREAS 64
#define CFG_NAME "repository.cfg"

typedef struct {
    int n;
    char *path[MAX_AREAS];
} areas_t;

/* a + "/" + b into out (PATH_MAX); -1 when too long */
static int join(char *out, const char *a, const char *b)
{
    int len = snprintf(out, PATH_MAX, "%s/%s", a, b);
    return (len < 0 || len >= PATH_MAX) ? -1 : 0;
}

static void add_area(areas_t *a, const char *repo, const char *name)
{
    char p[PATH_MAX];
    if (a->n < MAX_AREAS && join(p, repo, name) == 0 && (a->path[a->n] = strdup(p)) != NULL) {
        a->n++;
    }
}

/* The areas of the repository, read from the mountPoints key of repository.cfg (the last one wins,
 * as in java.util.Properties) */
static void load_areas(const char *repo, areas_t *a)
{
    char cfg[PATH_MAX], line[4096], *s, *e, *name, *save;
    int found = 0;
    FILE *f;

    a->n = 0;
    if (join(cfg, repo, CFG_NAME) == 0 && (f = fopen(cfg, "r")) != NULL) {
        while (fgets(line, sizeof line, f) != NULL) {
            for (s = line; *s == ' ' || *s == '\t'; s++) ;
            if (strncmp(s, "mountPoints", 11) != 0 || strchr("=: \t\r\n", s[11]) == NULL) {
                continue;
            }
            for (s += 11; *s == ' ' || *s == '\t'; s++) ;
            if (*s == '=' || *s == ':') {
                s++;
            }
            while (a->n > 0) {
                free(a->path[--a->n]);
            }
            found = 1;
            for (name = strtok_r(s, ",\r\n", &save); name != NULL; name = strtok_r(NULL, ",\r\n", &save)) {
                for (; *name == ' ' || *name == '\t'; name++) ;
                for (e = name + strlen(name); e > name && (e[-1] == ' ' || e[-1] == '\t'); e--) ;
                *e = '\0';
                if (*name != '\0') {
                    add_area(a, repo, name);
                }
            }
        }
        fclose(f);
    }
    if (!found && (a->path[0] = strdup(repo)) != NULL) {
        a->n = 1;
    }
}

static void free_areas(areas_t *a)
{
    while (a->n > 0) {
        free(a->path[--a->n]);
    }
}

/* The lock file path of the resource into out; -1 when too long */
static int lock_path(char *out, const char *repo, const char *res)
{
    char name[PATH_MAX];
    size_t i = 0;

    name[i++] = '.';
    for (; *res != '\0' && i < sizeof name - 8; res++) {
        if (*res == '/' || *res == '%') {
            i += sprintf(name + i, "%%%02X", (unsigned char) *res);
        } else {
            name[i++] = *res;
        }
    }
    if (*res != '\0') {
        return -1;
    }
    strcpy(name + i, ".lock");
    return join(out, repo, name);
}

static int is_locked(const char *repo, const char *res)
{
    char p[PATH_MAX];
    return lock_path(p, repo, res) == 0 && access(p, F_OK) == 0;
}

/* The status bits of the resource; first gets the first path it stands at ("" when nowhere) */
static int locate(const char *repo, const areas_t *a, const char *res, char *first)
{
    char p[PATH_MAX];
    struct stat sb;
    int i, found = 0, st = OK;

    first[0] = '\0';
    for (i = 0; i < a->n; i++) {
        if (join(p, a->path[i], res) != 0 || stat(p, &sb) != 0) {
            continue;
        }
        if (found++ == 0) {
            strcpy(first, p);
        }
        if (access(p, R_OK | W_OK) != 0) {
            st |= ERRONEOUS;
        }
    }
    if (found == 0) {
        st |= MISSING;
    }
    if (found > 1) {
        st |= CONFLICTING;
    }
    if (is_locked(repo, res)) {
        st |= DIRTY;
    }
    return st;
}

/* Makes the folder path and its parents */
static int make_dirs(char *path)
{
    char *s;
    for (s = path + 1; *s != '\0'; s++) {
        if (*s == '/') {
            *s = '\0';
            if (mkdir(path, 0777) != 0 && errno != EEXIST) {
                *s = '/';
                return -1;
            }
            *s = '/';
        }
    }
    return (mkdir(path, 0777) != 0 && errno != EEXIST) ? -1 : 0;
}

static int remove_entry(const char *path, const struct stat *sb, int flag, struct FTW *ftw)
{
    return remove(path);
}

/* The repository and resource arguments as C strings; 0 (nothing held) when one is null or empty */
static int get_args(JNIEnv *env, jstring jrepo, jstring jres, const char **repo, const char **res)
{
    *repo = NULL;
    *res = NULL;
    if (jrepo == NULL || jres == NULL) {
        return 0;
    }
    if ((*repo = (*env)->GetStringUTFChars(env, jrepo, NULL)) == NULL) {
        return 0;
    }
    if ((*res = (*env)->GetStringUTFChars(env, jres, NULL)) == NULL || **repo == '\0' || **res == '\0') {
        if (*res != NULL) {
            (*env)->ReleaseStringUTFChars(env, jres, *res);
        }
        (*env)->ReleaseStringUTFChars(env, jrepo, *repo);
        return 0;
    }
    return 1;
}

static void release_args(JNIEnv *env, jstring jrepo, jstring jres, const char *repo, const char *res)
{
    (*env)->ReleaseStringUTFChars(env, jres, res);
    (*env)->ReleaseStringUTFChars(env, jrepo, repo);
}

/* A new ResourceLocationResult(location, status) */
static jobject result(JNIEnv *env, const char *location, int status)
{
    jclass cls = (*env)->FindClass(env, "mellevex/repohandler/ResourceLocationResult");
    jmethodID init;
    jstring jloc = NULL;

    if (cls == NULL || (init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;I)V")) == NULL) {
        return NULL;
    }
    if (location != NULL && (jloc = (*env)->NewStringUTF(env, location)) == NULL) {
        return NULL;
    }
    return (*env)->NewObject(env, cls, init, jloc, (jint) status);
}

/* The location of an existing resource, else the folder (or the file's parent folders) made in the
 * first area */
static jobject create(JNIEnv *env, jstring jrepo, jstring jres, jboolean strict, int is_dir)
{
    const char *repo, *res;
    char first[PATH_MAX], path[PATH_MAX], *slash;
    areas_t a;
    jobject r;
    int st, made = -1;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return result(env, NULL, ERRONEOUS);
    }
    load_areas(repo, &a);
    st = locate(repo, &a, res, first);
    if (!(st & MISSING)) {
        r = (strict && (st & CONFLICTING)) ? result(env, NULL, st) : result(env, first, st);
    } else {
        if (a.n > 0 && join(path, a.path[0], res) == 0) {
            slash = strrchr(path, '/');
            if (!is_dir) {
                *slash = '\0';
            }
            made = make_dirs(path);
            *slash = '/';
        }
        r = (made == 0) ? result(env, path, OK) : result(env, NULL, ERRONEOUS);
    }
    free_areas(&a);
    release_args(env, jrepo, jres, repo, res);
    return r;
}

JNIEXPORT jobject JNICALL Java_mellevex_util_RepositoryHandler_createDirectoryNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jdir, jboolean strict)
{
    return create(env, jrepo, jdir, strict, 1);
}

JNIEXPORT jobject JNICALL Java_mellevex_util_RepositoryHandler_createLocationNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jfile, jboolean strict)
{
    return create(env, jrepo, jfile, strict, 0);
}

JNIEXPORT jobject JNICALL Java_mellevex_util_RepositoryHandler_getLocationNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jres)
{
    const char *repo, *res;
    char first[PATH_MAX];
    areas_t a;
    jobject r;
    int st;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return result(env, NULL, ERRONEOUS);
    }
    load_areas(repo, &a);
    st = locate(repo, &a, res, first);
    r = result(env, (st & MISSING) ? NULL : first, st);
    free_areas(&a);
    release_args(env, jrepo, jres, repo, res);
    return r;
}

/* MISSING, ERRONEOUS or OK for a folder of the repository */
static int folder_status(const char *path)
{
    struct stat sb;
    if (stat(path, &sb) != 0) {
        return MISSING;
    }
    return (!S_ISDIR(sb.st_mode) || access(path, R_OK | W_OK) != 0) ? ERRONEOUS : OK;
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_getRepositoryStatusNative
        (JNIEnv *env, jobject self, jstring jrepo)
{
    const char *repo;
    areas_t a;
    int i, st;

    if (jrepo == NULL || (repo = (*env)->GetStringUTFChars(env, jrepo, NULL)) == NULL) {
        return ERRONEOUS;
    }
    st = folder_status(repo);
    load_areas(repo, &a);
    for (i = 0; i < a.n; i++) {
        st |= folder_status(a.path[i]);
    }
    free_areas(&a);
    (*env)->ReleaseStringUTFChars(env, jrepo, repo);
    return st;
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_checkResourceStatusNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jres)
{
    const char *repo, *res;
    char first[PATH_MAX];
    areas_t a;
    int st;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return ERRONEOUS;
    }
    load_areas(repo, &a);
    st = locate(repo, &a, res, first);
    free_areas(&a);
    release_args(env, jrepo, jres, repo, res);
    return st;
}

JNIEXPORT jint JNICALL Java_mellevex_util_RepositoryHandler_removeResourceNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jres)
{
    const char *repo, *res;
    char p[PATH_MAX];
    struct stat sb;
    areas_t a;
    int i, st = MISSING;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return ERRONEOUS;
    }
    load_areas(repo, &a);
    for (i = 0; i < a.n; i++) {
        if (join(p, a.path[i], res) == 0 && lstat(p, &sb) == 0) {
            st &= ~MISSING;
            if (nftw(p, remove_entry, 16, FTW_DEPTH | FTW_PHYS) != 0) {
                st |= ERRONEOUS;
            }
        }
    }
    free_areas(&a);
    release_args(env, jrepo, jres, repo, res);
    return st;
}

static int compare_names(const void *x, const void *y)
{
    return strcmp(*(char * const *) x, *(char * const *) y);
}

/* A Java String[] of the n names; frees them */
static jobjectArray to_array(JNIEnv *env, char **names, int n)
{
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jobjectArray arr = (cls == NULL) ? NULL : (*env)->NewObjectArray(env, n, cls, NULL);
    jstring s;
    int i;

    for (i = 0; i < n; i++) {
        if (arr != NULL) {
            if ((s = (*env)->NewStringUTF(env, names[i])) == NULL) {
                arr = NULL;
            } else {
                (*env)->SetObjectArrayElement(env, arr, i, s);
                (*env)->DeleteLocalRef(env, s);
            }
        }
        free(names[i]);
    }
    free(names);
    return arr;
}

/* Entries of the repository's own, not resources: the config file and the lock files */
static int is_own_file(const char *name)
{
    size_t len = strlen(name);
    return strcmp(name, CFG_NAME) == 0 || (name[0] == '.' && len > 5 && strcmp(name + len - 5, ".lock") == 0);
}

JNIEXPORT jobjectArray JNICALL Java_mellevex_util_RepositoryHandler_listFilesNative
        (JNIEnv *env, jobject self, jstring jrepo, jboolean onlyDirectories)
{
    const char *repo;
    char p[PATH_MAX], **names = NULL, **more;
    struct dirent *e;
    struct stat sb;
    areas_t a;
    DIR *d;
    int i, j, n = 0, cap = 0;

    if (jrepo == NULL || (repo = (*env)->GetStringUTFChars(env, jrepo, NULL)) == NULL) {
        return NULL;
    }
    load_areas(repo, &a);
    for (i = 0; i < a.n; i++) {
        if ((d = opendir(a.path[i])) == NULL) {
            continue;
        }
        while ((e = readdir(d)) != NULL) {
            if (strcmp(e->d_name, ".") == 0 || strcmp(e->d_name, "..") == 0 || is_own_file(e->d_name)) {
                continue;
            }
            if (onlyDirectories && (join(p, a.path[i], e->d_name) != 0 || stat(p, &sb) != 0 || !S_ISDIR(sb.st_mode))) {
                continue;
            }
            if (n == cap) {
                cap = cap ? 2 * cap : 64;
                if ((more = realloc(names, cap * sizeof *names)) == NULL) {
                    break;
                }
                names = more;
            }
            if ((names[n] = strdup(e->d_name)) != NULL) {
                n++;
            }
        }
        closedir(d);
    }
    free_areas(&a);
    (*env)->ReleaseStringUTFChars(env, jrepo, repo);

    /* a resource standing in several areas is named once */
    if (n > 0) {
        qsort(names, n, sizeof *names, compare_names);
        for (i = 1, j = 1; i < n; i++) {
            if (strcmp(names[i], names[j - 1]) == 0) {
                free(names[i]);
            } else {
                names[j++] = names[i];
            }
        }
        n = j;
    }
    return to_array(env, names, n);
}

JNIEXPORT jobjectArray JNICALL Java_mellevex_util_RepositoryHandler_listDirsNative
        (JNIEnv *env, jobject self, jstring jrepo, jboolean onlyDirectories)
{
    const char *repo;
    struct stat sb;
    areas_t a;
    char **names;
    int i, n = 0;

    if (jrepo == NULL || (repo = (*env)->GetStringUTFChars(env, jrepo, NULL)) == NULL) {
        return NULL;
    }
    load_areas(repo, &a);
    (*env)->ReleaseStringUTFChars(env, jrepo, repo);
    if ((names = malloc((a.n + 1) * sizeof *names)) == NULL) {
        free_areas(&a);
        return NULL;
    }
    /* the areas are folders: an area that is none is left out */
    for (i = 0; i < a.n; i++) {
        if (stat(a.path[i], &sb) == 0 && S_ISDIR(sb.st_mode)) {
            names[n++] = a.path[i];
        } else {
            free(a.path[i]);
        }
    }
    return to_array(env, names, n);
}

JNIEXPORT jintArray JNICALL Java_mellevex_util_RepositoryHandler_getTimePropertiesNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jname)
{
    const char *repo, *res;
    char first[PATH_MAX];
    struct stat sb;
    jintArray arr = NULL;
    jint times[2];
    areas_t a;

    if (!get_args(env, jrepo, jname, &repo, &res)) {
        return NULL;
    }
    load_areas(repo, &a);
    if (!(locate(repo, &a, res, first) & MISSING) && stat(first, &sb) == 0) {
        times[0] = (jint) sb.st_atime;
        times[1] = (jint) sb.st_mtime;
        if ((arr = (*env)->NewIntArray(env, 2)) != NULL) {
            (*env)->SetIntArrayRegion(env, arr, 0, 2, times);
        }
    }
    free_areas(&a);
    release_args(env, jrepo, jname, repo, res);
    return arr;
}

JNIEXPORT void JNICALL Java_mellevex_util_RepositoryHandler_setTimePropertiesNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jname, jintArray jtimes)
{
    const char *repo, *res;
    char first[PATH_MAX];
    struct timeval tv[2];
    jint times[2];
    areas_t a;

    if (jtimes == NULL || (*env)->GetArrayLength(env, jtimes) < 2) {
        return;
    }
    (*env)->GetIntArrayRegion(env, jtimes, 0, 2, times);
    if (!get_args(env, jrepo, jname, &repo, &res)) {
        return;
    }
    load_areas(repo, &a);
    if (!(locate(repo, &a, res, first) & MISSING)) {
        tv[0].tv_sec = times[0];
        tv[0].tv_usec = 0;
        tv[1].tv_sec = times[1];
        tv[1].tv_usec = 0;
        utimes(first, tv);
    }
    free_areas(&a);
    release_args(env, jrepo, jname, repo, res);
}

JNIEXPORT jstring JNICALL Java_mellevex_util_RepositoryHandler_unAgeNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jres)
{
    const char *repo, *res;
    char first[PATH_MAX];
    struct timespec ts[2] = { { 0, UTIME_OMIT }, { 0, UTIME_NOW } };
    jstring r = NULL;
    areas_t a;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return NULL;
    }
    load_areas(repo, &a);
    if (!(locate(repo, &a, res, first) & MISSING) && utimensat(AT_FDCWD, first, ts, 0) == 0) {
        r = (*env)->NewStringUTF(env, first);
    }
    free_areas(&a);
    release_args(env, jrepo, jres, repo, res);
    return r;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_RepositoryHandler_lockResourceNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jres)
{
    const char *repo, *res;
    char p[PATH_MAX], pid[32];
    jboolean r = JNI_FALSE;
    int fd, len;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return JNI_FALSE;
    }
    if (lock_path(p, repo, res) == 0 && (fd = open(p, O_WRONLY | O_CREAT | O_EXCL, 0644)) >= 0) {
        len = snprintf(pid, sizeof pid, "%ld\n", (long) getpid());
        if (write(fd, pid, len) == len) {
            r = JNI_TRUE;
        }
        close(fd);
        if (!r) {
            unlink(p);
        }
    }
    release_args(env, jrepo, jres, repo, res);
    return r;
}

JNIEXPORT jboolean JNICALL Java_mellevex_util_RepositoryHandler_unlockResourceNative
        (JNIEnv *env, jobject self, jstring jrepo, jstring jres)
{
    const char *repo, *res;
    char p[PATH_MAX], pid[32];
    jboolean r = JNI_FALSE;
    ssize_t len;
    int fd;

    if (!get_args(env, jrepo, jres, &repo, &res)) {
        return JNI_FALSE;
    }
    if (lock_path(p, repo, res) == 0 && (fd = open(p, O_RDONLY)) >= 0) {
        len = read(fd, pid, sizeof pid - 1);
        close(fd);
        if (len > 0) {
            pid[len] = '\0';
            if (atol(pid) == (long) getpid() && unlink(p) == 0) {
                r = JNI_TRUE;
            }
        }
    }
    release_args(env, jrepo, jres, repo, res);
    return r;
}
