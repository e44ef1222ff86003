/*
 * Stand-in for the native liblandimposaudio (the closed square-wave decoder behind
 * com.landicorp.robert.comm.decode.SquareDecode.Wave2Cmd). It decodes what the SDK's own
 * com.landicorp.robert.comm.encode.Encode writes: each byte as 11 bits (start 0, 8 data bits,
 * parity, stop 1), bit 1 a positive level, bit 0 a negative one, silence (0) between bursts.
 * Every falling edge after a stop bit starts a new byte; bits are sampled in the middle of
 * their period (SquareDecode.mSamplePerBit samples). A burst ends with two bit periods of
 * silence and is handed back as one command of 0/1 bytes for SquareDecode.Bit2Frame.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define TRANS_SUCCESS 0
#define TRANS_ERROR_NOT_OVER (-1)
#define TRANS_ERROR_HAS_NOISE (-3)
#define TRANS_ERROR_PARAMS_INVALID (-6)

#define THRESHOLD 4000
#define MAX_DECODERS 16

enum phase { IDLE, IN_BYTE, WAIT_EDGE };

/* Decoding state of one SquareDecode object, kept between calls. */
struct decoder {
	jweak owner;
	enum phase phase;
	int count;      /* samples since the start of the byte being read */
	int bit;        /* bit of that byte to read next */
	int quiet;      /* silent samples after a stop bit */
	int bits;       /* bits of the command so far */
	int overflow;
};

static struct decoder decoders[MAX_DECODERS];
static pthread_mutex_t decoders_lock = PTHREAD_MUTEX_INITIALIZER;

static struct decoder *find_decoder(JNIEnv *env, jobject owner, int first)
{
	struct decoder *found = NULL, *free_slot = NULL;
	int i;
	pthread_mutex_lock(&decoders_lock);
	for (i = 0; i < MAX_DECODERS && found == NULL; i++) {
		if (decoders[i].owner == NULL || (*env)->IsSameObject(env, decoders[i].owner, NULL)) {
			if (free_slot == NULL)
				free_slot = &decoders[i];
		} else if ((*env)->IsSameObject(env, decoders[i].owner, owner)) {
			found = &decoders[i];
		}
	}
	if (found == NULL && free_slot != NULL) {
		if (free_slot->owner != NULL)
			(*env)->DeleteWeakGlobalRef(env, free_slot->owner);
		free_slot->owner = (*env)->NewWeakGlobalRef(env, owner);
		found = free_slot;
		first = 1;
	}
	if (found != NULL && first) {
		found->phase = IDLE;
		found->bits = 0;
	}
	pthread_mutex_unlock(&decoders_lock);
	return found;
}

JNIEXPORT jint JNICALL Java_com_landicorp_robert_comm_decode_SquareDecode_Wave2Cmd(
		JNIEnv *env, jobject thiz, jobject waveData, jint firstDecode, jobject command)
{
	jclass waveClass = (*env)->GetObjectClass(env, waveData);
	jclass cmdClass = (*env)->GetObjectClass(env, command);
	jfieldID fWave = (*env)->GetFieldID(env, waveClass, "mWaveData", "[S");
	jfieldID fLength = (*env)->GetFieldID(env, waveClass, "mDataLength", "I");
	jfieldID fPos = (*env)->GetFieldID(env, waveClass, "mDataPos", "I");
	jfieldID fCommand = (*env)->GetFieldID(env, cmdClass, "mCommand", "[B");
	jfieldID fCmdLength = (*env)->GetFieldID(env, cmdClass, "mCmdLength", "I");
	jfieldID fSpb = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), "mSamplePerBit", "I");
	jshortArray waveArray = (jshortArray)(*env)->GetObjectField(env, waveData, fWave);
	jbyteArray cmdArray = (jbyteArray)(*env)->GetObjectField(env, command, fCommand);
	int length = (*env)->GetIntField(env, waveData, fLength);
	int pos = (*env)->GetIntField(env, waveData, fPos);
	int spb = (*env)->GetIntField(env, thiz, fSpb);
	struct decoder *d;
	jshort *wave;
	jbyte *cmd;
	int capacity, result = TRANS_ERROR_NOT_OVER;

	if (waveArray == NULL || cmdArray == NULL || spb <= 0 || pos < 0
			|| length > (*env)->GetArrayLength(env, waveArray))
		return TRANS_ERROR_PARAMS_INVALID;
	d = find_decoder(env, thiz, firstDecode);
	if (d == NULL)
		return TRANS_ERROR_PARAMS_INVALID;
	capacity = (*env)->GetArrayLength(env, cmdArray);
	wave = (*env)->GetShortArrayElements(env, waveArray, NULL);
	cmd = (*env)->GetByteArrayElements(env, cmdArray, NULL);

	while (pos < length && result == TRANS_ERROR_NOT_OVER) {
		int s = wave[pos++];
		int silent = (s < THRESHOLD && s > -THRESHOLD);
		int end = 0;
		switch (d->phase) {
		case IDLE:
			if (s <= -THRESHOLD) {
				d->phase = IN_BYTE;
				d->count = 0;
				d->bit = 0;
				d->bits = 0;
				d->overflow = 0;
			}
			break;
		case IN_BYTE:
			d->count++;
			if (d->count == d->bit * spb + spb / 2) {
				if (silent) {
					end = 1;   /* the burst stopped inside a byte */
					break;
				}
				if (d->bits < capacity)
					cmd[d->bits] = (s > 0) ? 1 : 0;
				else
					d->overflow = 1;
				d->bits++;
				if (++d->bit == 11) {
					d->phase = WAIT_EDGE;
					d->quiet = 0;
				}
			}
			break;
		case WAIT_EDGE:
			if (s <= -THRESHOLD) {
				d->phase = IN_BYTE;
				d->count = 0;
				d->bit = 0;
			} else if (silent) {
				if (++d->quiet >= 2 * spb)
					end = 1;
			} else {
				d->quiet = 0;
			}
			break;
		}
		if (end) {
			d->phase = IDLE;
			if (d->bits >= 11 && !d->overflow) {
				(*env)->SetIntField(env, command, fCmdLength, d->bits);
				result = TRANS_SUCCESS;
			} else {
				result = TRANS_ERROR_HAS_NOISE;
			}
		}
	}

	(*env)->ReleaseByteArrayElements(env, cmdArray, cmd, 0);
	(*env)->ReleaseShortArrayElements(env, waveArray, wave, JNI_ABORT);
	(*env)->SetIntField(env, waveData, fPos, pos);
	return result;
}
