/*
 * Stands in for the app's libvideo_decode.so: ADPCMCodec's 4-bit IMA ADPCM, mono, first sample in
 * the low nibble. One encoder and one decoder state, kept between calls and reset by the inits.
 */
#include <jni.h>

static const int steps[89] = {
	7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66,
	73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408,
	449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
	2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
	9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794,
	32767
};
static const int moves[16] = { -1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8 };

struct adpcm {
	int pred, index;
};
static struct adpcm enc, dec;

/* Applies one code to the state and returns the new sample. */
static int step(struct adpcm *s, int code)
{
	int st = steps[s->index], diff = st >> 3;
	if (code & 4)
		diff += st;
	if (code & 2)
		diff += st >> 1;
	if (code & 1)
		diff += st >> 2;
	s->pred += code & 8 ? -diff : diff;
	s->pred = s->pred > 32767 ? 32767 : s->pred < -32768 ? -32768 : s->pred;
	s->index += moves[code];
	s->index = s->index > 88 ? 88 : s->index < 0 ? 0 : s->index;
	return s->pred;
}

static int code(struct adpcm *s, int sample)
{
	int st = steps[s->index], diff = sample - s->pred, c = 0;
	if (diff < 0) {
		c = 8;
		diff = -diff;
	}
	for (int bit = 4; bit; bit >>= 1, st >>= 1)
		if (diff >= st) {
			c |= bit;
			diff -= st;
		}
	step(s, c);
	return c;
}

JNIEXPORT jint JNICALL Java_com_welvaza_local_videotalk_ADPCMCodec_encodeInit(JNIEnv *env, jobject obj)
{
	enc.pred = enc.index = 0;
	return 0;
}

JNIEXPORT jint JNICALL Java_com_welvaza_local_videotalk_ADPCMCodec_decodeInit(JNIEnv *env, jobject obj)
{
	dec.pred = dec.index = 0;
	return 0;
}

/* Encodes inLength samples; returns the bytes written, one per two samples. */
JNIEXPORT jint JNICALL Java_com_welvaza_local_videotalk_ADPCMCodec_audioencode(JNIEnv *env, jobject obj, jshortArray in, jint inLength, jbyteArray out)
{
	if (inLength <= 0)
		return 0;
	jshort *pcm = (*env)->GetShortArrayElements(env, in, NULL);
	jbyte *adpcm = (*env)->GetByteArrayElements(env, out, NULL);
	for (int i = 0; i < inLength; i++) {
		int c = code(&enc, pcm[i]);
		adpcm[i / 2] = i & 1 ? adpcm[i / 2] | c << 4 : c;
	}
	(*env)->ReleaseByteArrayElements(env, out, adpcm, 0);
	(*env)->ReleaseShortArrayElements(env, in, pcm, JNI_ABORT);
	return (inLength + 1) / 2;
}

/* Decodes inLength bytes into two samples each; returns the bytes of PCM written. */
JNIEXPORT jint JNICALL Java_com_welvaza_local_videotalk_ADPCMCodec_audiodecode(JNIEnv *env, jobject obj, jbyteArray in, jint inLength, jshortArray out)
{
	jbyte *adpcm = (*env)->GetByteArrayElements(env, in, NULL);
	jshort *pcm = (*env)->GetShortArrayElements(env, out, NULL);
	for (int i = 0; i < inLength; i++) {
		pcm[2 * i] = step(&dec, adpcm[i] & 15);
		pcm[2 * i + 1] = step(&dec, adpcm[i] >> 4 & 15);
	}
	(*env)->ReleaseShortArrayElements(env, out, pcm, 0);
	(*env)->ReleaseByteArrayElements(env, in, adpcm, JNI_ABORT);
	return inLength > 0 ? inLength * 4 : 0;
}
