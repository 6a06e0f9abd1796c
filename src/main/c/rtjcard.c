/*
 * JNI side of nornedor.nativeAPI: each function does the PC/SC call it is named after
 * (libpcsclite, or winscard where it is built on Windows). A call that returns no status
 * throws java.io.IOException when PC/SC reports an error; SCardListReaders returns the status.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <winscard.h>

#ifndef MAX_ATR_SIZE
#define MAX_ATR_SIZE 33
#endif

static int failed(JNIEnv *env, LONG rv, const char *call)
{
	char msg[128];

	if (rv == SCARD_S_SUCCESS)
		return 0;
	snprintf(msg, sizeof(msg), "%s: 0x%08lX %s", call, (unsigned long)(unsigned int)rv,
		pcsc_stringify_error(rv));
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/io/IOException"), msg);
	return 1;
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_SCardEstablishContext(JNIEnv *env, jclass cls,
	jint dwScope, jint pvReserved1, jint pvReserved2, jlongArray phContext)
{
	SCARDCONTEXT hContext = 0;
	jlong value;

	if (failed(env, SCardEstablishContext(dwScope, NULL, NULL, &hContext), "SCardEstablishContext"))
		return;
	value = (jlong)hContext;
	(*env)->SetLongArrayRegion(env, phContext, 0, 1, &value);
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_SCardReleaseContext(JNIEnv *env, jclass cls,
	jlong hContext)
{
	failed(env, SCardReleaseContext((SCARDCONTEXT)hContext), "SCardReleaseContext");
}

JNIEXPORT jbyteArray JNICALL Java_nornedor_nativeAPI_SCardConnect(JNIEnv *env, jclass cls,
	jlong hContext, jcharArray szReader, jint dwShareMode, jint dwPreferredProtocols,
	jlongArray phCard, jintArray pdwActiveProtocol)
{
	jsize i, len = (*env)->GetArrayLength(env, szReader);
	jchar *chars = (*env)->GetCharArrayElements(env, szReader, NULL);
	char *name = malloc(len + 1);
	SCARDHANDLE hCard = 0;
	DWORD protocol = 0, state, readerLen = 0, atrLen = MAX_ATR_SIZE;
	BYTE atr[MAX_ATR_SIZE];
	LONG rv;
	jlong handle;
	jint active;
	jbyteArray result;

	for (i = 0; i < len; i++)
		name[i] = (char)chars[i];
	name[len] = '\0';
	(*env)->ReleaseCharArrayElements(env, szReader, chars, JNI_ABORT);
	rv = SCardConnect((SCARDCONTEXT)hContext, name, dwShareMode, dwPreferredProtocols, &hCard, &protocol);
	free(name);
	if (failed(env, rv, "SCardConnect"))
		return NULL;
	handle = (jlong)hCard;
	active = (jint)protocol;
	(*env)->SetLongArrayRegion(env, phCard, 0, 1, &handle);
	(*env)->SetIntArrayRegion(env, pdwActiveProtocol, 0, 1, &active);
	if (failed(env, SCardStatus(hCard, NULL, &readerLen, &state, &protocol, atr, &atrLen), "SCardStatus"))
		return NULL;
	result = (*env)->NewByteArray(env, atrLen);
	(*env)->SetByteArrayRegion(env, result, 0, atrLen, (jbyte *)atr);
	return result;
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_SCardDisconnect(JNIEnv *env, jclass cls,
	jlong hCard, jint dwDisposition)
{
	failed(env, SCardDisconnect((SCARDHANDLE)hCard, dwDisposition), "SCardDisconnect");
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_SCardBeginTransaction(JNIEnv *env, jclass cls,
	jlong hCard)
{
	failed(env, SCardBeginTransaction((SCARDHANDLE)hCard), "SCardBeginTransaction");
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_SCardEndTransaction(JNIEnv *env, jclass cls,
	jlong hCard, jint dwDisposition)
{
	failed(env, SCardEndTransaction((SCARDHANDLE)hCard, dwDisposition), "SCardEndTransaction");
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_getSCARDIOREQUEST(JNIEnv *env, jclass cls,
	jint dwProtocol, jlongArray pioPci)
{
	jlong pci = (jlong)(intptr_t)(dwProtocol == SCARD_PROTOCOL_T1 ? SCARD_PCI_T1
		: dwProtocol == SCARD_PROTOCOL_T0 ? SCARD_PCI_T0 : SCARD_PCI_RAW);

	(*env)->SetLongArrayRegion(env, pioPci, 0, 1, &pci);
}

JNIEXPORT void JNICALL Java_nornedor_nativeAPI_SCardTransmit(JNIEnv *env, jclass cls,
	jlong hCard, jlong pioSendPci, jbyteArray pbSendBuffer, jint cbSendLength,
	jlongArray pioRecvPci, jbyteArray pbRecvBuffer, jintArray pcbRecvLength)
{
	jbyte *send = (*env)->GetByteArrayElements(env, pbSendBuffer, NULL);
	jbyte *recv = (*env)->GetByteArrayElements(env, pbRecvBuffer, NULL);
	jint length;
	DWORD recvLength;
	LONG rv;

	(*env)->GetIntArrayRegion(env, pcbRecvLength, 0, 1, &length);
	recvLength = length;
	rv = SCardTransmit((SCARDHANDLE)hCard, (const SCARD_IO_REQUEST *)(intptr_t)pioSendPci,
		(LPCBYTE)send, cbSendLength, NULL, (LPBYTE)recv, &recvLength);
	(*env)->ReleaseByteArrayElements(env, pbSendBuffer, send, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, pbRecvBuffer, recv, 0);
	if (failed(env, rv, "SCardTransmit"))
		return;
	length = (jint)recvLength;
	(*env)->SetIntArrayRegion(env, pcbRecvLength, 0, 1, &length);
}

JNIEXPORT jint JNICALL Java_nornedor_nativeAPI_SCardListReaders(JNIEnv *env, jclass cls,
	jlong hContext, jcharArray mszGroups, jcharArray mszReaders, jintArray pcchReaders)
{
	jint length;
	DWORD size, i;
	char *readers = NULL;
	jchar *chars;
	LONG rv;

	(*env)->GetIntArrayRegion(env, pcchReaders, 0, 1, &length);
	size = length;
	if (mszReaders != NULL && length > 0)
		readers = malloc(length);
	rv = SCardListReaders((SCARDCONTEXT)hContext, NULL, readers, &size);
	if (rv == SCARD_S_SUCCESS && readers != NULL) {
		chars = (*env)->GetCharArrayElements(env, mszReaders, NULL);
		for (i = 0; i < size; i++)
			chars[i] = (jchar)(unsigned char)readers[i];
		(*env)->ReleaseCharArrayElements(env, mszReaders, chars, 0);
	}
	free(readers);
	if (rv == SCARD_S_SUCCESS || rv == SCARD_E_INSUFFICIENT_BUFFER) {
		length = (jint)size;
		(*env)->SetIntArrayRegion(env, pcchReaders, 0, 1, &length);
	}
	return (jint)rv;
}
