/*
 * Stands in for libNplMail.so, the native mail engine (C++, no registry serves it) behind the `native` methods of
 * com.valnonix.slim.mail.core. Each native method that the app calls is forwarded to the static method of the same
 * name of com.valnonix.nplmail.NativeMail, with `this` first and then the same arguments; that Java class does the
 * work. The class is looked up through the class loader of the class whose native method runs.
 */
#include <jni.h>

#define ENGINE "com/valnonix/nplmail/NativeMail"
#define CORE "Lcom/valnonix/slim/mail/core/"
#define STRING "Ljava/lang/String;"
#define LIST "Ljava/util/ArrayList;"

static jclass engine_class;

static jclass engine(JNIEnv *env) {
    if (engine_class == NULL) {
        jclass found = (*env)->FindClass(env, ENGINE);
        if (found == NULL) {
            return NULL;
        }
        engine_class = (*env)->NewGlobalRef(env, found);
        (*env)->DeleteLocalRef(env, found);
    }
    return engine_class;
}

/* The Java method's descriptor: the native's class first, then the native's own parameters and result. */
#define SIG(CLS, REST) "(" CORE #CLS ";" REST

/* Calls NativeMail.NAME; on a missing class or method the Java exception stays pending and 0 is returned. */
#define FORWARD(R, KIND, NAME, DESC, ...) \
    static jmethodID method; \
    jclass cls = engine(env); \
    if (cls != NULL && method == NULL) { \
        method = (*env)->GetStaticMethodID(env, cls, #NAME, DESC); \
    } \
    return method == NULL ? (R) 0 : (R) (*env)->CallStatic##KIND##Method(env, cls, method, self, ##__VA_ARGS__);

#define F0(R, KIND, CLS, NAME, REST) \
    JNIEXPORT R JNICALL Java_com_valnonix_slim_mail_core_##CLS##_##NAME(JNIEnv *env, jobject self) { \
        FORWARD(R, KIND, NAME, SIG(CLS, REST)) }
#define F1(R, KIND, CLS, NAME, REST, T1) \
    JNIEXPORT R JNICALL Java_com_valnonix_slim_mail_core_##CLS##_##NAME(JNIEnv *env, jobject self, T1 a) { \
        FORWARD(R, KIND, NAME, SIG(CLS, REST), a) }
#define F2(R, KIND, CLS, NAME, REST, T1, T2) \
    JNIEXPORT R JNICALL Java_com_valnonix_slim_mail_core_##CLS##_##NAME(JNIEnv *env, jobject self, T1 a, T2 b) { \
        FORWARD(R, KIND, NAME, SIG(CLS, REST), a, b) }
#define F3(R, KIND, CLS, NAME, REST, T1, T2, T3) \
    JNIEXPORT R JNICALL Java_com_valnonix_slim_mail_core_##CLS##_##NAME(JNIEnv *env, jobject self, T1 a, T2 b, T3 c) { \
        FORWARD(R, KIND, NAME, SIG(CLS, REST), a, b, c) }

F0(jint, Int, SyncService, Initialize, ")I")
F0(jint, Int, SyncService, Finalize, ")I")

F1(jint, Int, SlimMail, Initialize, STRING ")I", jstring)
F1(jint, Int, SlimMail, InitLog, STRING ")I", jstring)

F1(jobject, Object, MailboxManager, getMailboxById, "I)" CORE "Mailbox;", jint)
F1(jobject, Object, MailboxManager, getMailboxByName, STRING ")" CORE "Mailbox;", jstring)
F1(jint, Int, MailboxManager, addMailbox, CORE "Mailbox;)I", jobject)
F1(jint, Int, MailboxManager, updateMailbox, CORE "Mailbox;)I", jobject)
F1(jint, Int, MailboxManager, deleteMailbox, "I)I", jint)

F0(jint, Int, Mailbox, start, ")I")
F3(jint, Int, Mailbox, startWithArgs, "ZII)I", jboolean, jint, jint)
F0(jint, Int, Mailbox, stop, ")I")
F1(jint, Int, Mailbox, queryFolderId, "I)I", jint)
F1(jobject, Object, Mailbox, getFolders, "Z)" LIST, jboolean)
F1(jobject, Object, Mailbox, getFolder, "I)" CORE "Folder;", jint)
F1(jobject, Object, Mailbox, getThread, "I)" CORE "MailThread;", jint)
F0(jobject, Object, Mailbox, getAttachmentIds, ")" LIST)
F1(jobject, Object, Mailbox, getMail, "I)" CORE "Mail;", jint)
F1(jobject, Object, Mailbox, getAttachment, "I)" CORE "Attachment;", jint)
F1(jobject, Object, Mailbox, getThreadInfosByFolderId, "I)" LIST, jint)
F1(jint, Int, Mailbox, sendMail, "I)I", jint)
F1(jint, Int, Mailbox, saveToDraft, CORE "Mail;)I", jobject)
F1(jint, Int, Mailbox, asyncCheckAccount, "Z)I", jboolean)

F0(jobject, Object, Folder, getThreadInfos, ")" LIST)
F2(jint, Int, Folder, asyncRetrieveMails, "IZ)I", jint, jboolean)
F0(jint, Int, Folder, sync, ")I")

F1(jint, Int, MailThread, nativeGetMailCount, "I)I", jint)
F1(jint, Int, MailThread, nativeGetUnreadMailCount, "I)I", jint)
F1(jint, Int, MailThread, nativeGetStarredMailCount, "I)I", jint)
F1(jint, Int, MailThread, nativeGetAttachmentCount, "I)I", jint)
F1(jobject, Object, MailThread, nativeGetLastMailRecipients, "I)" LIST, jint)
F0(jboolean, Boolean, MailThread, nativeIsDraft, ")Z")
F1(jobject, Object, MailThread, nativeGetMailIds, "I)" LIST, jint)
F1(jobject, Object, MailThread, nativeGetMail, "I)" CORE "Mail;", jint)
F1(jstring, Object, MailThread, nativeGetLastMailSnippet, "I)" STRING, jint)
F2(jint, Int, MailThread, nativeSetStar, "ZI)I", jboolean, jint)
F2(jint, Int, MailThread, nativeSetRead, "ZI)I", jboolean, jint)
F1(jint, Int, MailThread, nativeAsyncDelete, "I)I", jint)

F1(jint, Int, Mail, nativeAsyncRetrieveBody, "I)I", jint)
F0(jstring, Object, Mail, nativeGetBody, ")" STRING)
F0(jboolean, Boolean, Mail, nativeIsDraft, ")Z")

F0(jint, Int, Attachment, asyncRetrieve, ")I")
