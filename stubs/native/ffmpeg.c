/*
 * Stands in for the app's libffmpeg.so: DecodeRegister's video decoder, handing the work to the
 * system's FFmpeg. DecoderNal takes an H.264 Annex B or MPEG-4 part 2 elementary stream in chunks
 * cut anywhere and writes each decoded picture as RGB565 into the caller's array, 480x800 when the
 * array holds that, else 640x480. Each DecodeRegister object has its own decoder.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libswscale/swscale.h>

#define SLOTS 8

struct dec {
	jweak obj;
	AVCodecParserContext *parser;
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	uint8_t *head;	/* bytes kept until a start code shows which codec the stream is */
	int headlen;
};

static struct dec decs[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct dec *find(JNIEnv *env, jobject obj)
{
	for (int i = 0; i < SLOTS; i++)
		if (decs[i].obj && (*env)->IsSameObject(env, decs[i].obj, obj))
			return &decs[i];
	return NULL;
}

static void drop(JNIEnv *env, struct dec *d)
{
	av_parser_close(d->parser);
	avcodec_free_context(&d->ctx);
	av_packet_free(&d->pkt);
	av_frame_free(&d->frame);
	sws_freeContext(d->sws);
	free(d->head);
	(*env)->DeleteWeakGlobalRef(env, d->obj);
	memset(d, 0, sizeof *d);
}

/* H.264 NAL headers never have the top bit set; MPEG-4 has no start codes 0x30-0xAF. */
static enum AVCodecID detect(const uint8_t *p, int n)
{
	for (int i = 0; i + 3 < n; i++)
		if (p[i] == 0 && p[i + 1] == 0 && p[i + 2] == 1) {
			if (p[i + 3] >= 0xB0)
				return AV_CODEC_ID_MPEG4;
			if (p[i + 3] >= 0x30 && p[i + 3] < 0x80)
				return AV_CODEC_ID_H264;
		}
	return AV_CODEC_ID_NONE;
}

/* Returns 0, or -1 when no decoder is free. The argument is ignored: output is always RGB565. */
JNIEXPORT jint JNICALL Java_com_welvaza_DecodeRegister_DecoderInit(JNIEnv *env, jobject obj, jint pixfmt)
{
	int ret = -1;
	pthread_mutex_lock(&lock);
	for (int i = 0; i < SLOTS; i++)
		if (decs[i].obj && (*env)->IsSameObject(env, decs[i].obj, NULL))
			drop(env, &decs[i]);	/* its object was collected without DecoderRelease */
	struct dec *d = find(env, obj);
	if (d)
		drop(env, d);
	for (int i = 0; i < SLOTS && ret; i++)
		if (!decs[i].obj) {
			decs[i].obj = (*env)->NewWeakGlobalRef(env, obj);
			ret = 0;
		}
	pthread_mutex_unlock(&lock);
	return ret;
}

/* Returns the number of pictures written into out by this call (0 while a picture is incomplete), -1 without DecoderInit. */
JNIEXPORT jint JNICALL Java_com_welvaza_DecodeRegister_DecoderNal(JNIEnv *env, jobject obj, jbyteArray in, jint insize, jbyteArray out)
{
	struct dec *d = find(env, obj);
	if (!d)
		return -1;
	jbyte *buf = (*env)->GetByteArrayElements(env, in, NULL);
	const uint8_t *data = (const uint8_t *)buf;
	int size = insize, frames = 0;
	if (!d->ctx) {
		d->head = realloc(d->head, d->headlen + size);
		memcpy(d->head + d->headlen, data, size);
		d->headlen += size;
		enum AVCodecID id = detect(d->head, d->headlen);
		if (id != AV_CODEC_ID_NONE) {
			const AVCodec *codec = avcodec_find_decoder(id);
			d->parser = av_parser_init(id);
			d->ctx = avcodec_alloc_context3(codec);
			avcodec_open2(d->ctx, codec, NULL);
			d->pkt = av_packet_alloc();
			d->frame = av_frame_alloc();
		}
		data = d->head;
		size = d->ctx ? d->headlen : 0;
	}
	while (size > 0) {
		int n = av_parser_parse2(d->parser, d->ctx, &d->pkt->data, &d->pkt->size, data, size,
			AV_NOPTS_VALUE, AV_NOPTS_VALUE, 0);
		data += n;
		size -= n;
		/* an MPEG-4 picture before the first VOL header (a stream joined midway) cannot be decoded */
		if (!d->pkt->size || (d->ctx->codec_id == AV_CODEC_ID_MPEG4 && !d->ctx->width)
				|| avcodec_send_packet(d->ctx, d->pkt) < 0)
			continue;
		while (avcodec_receive_frame(d->ctx, d->frame) == 0) {
			int w = 640, h = 480, len = (*env)->GetArrayLength(env, out);
			if (len == 480 * 800 * 2)
				w = 480, h = 800;
			AVFrame *f = d->frame;
			d->sws = sws_getCachedContext(d->sws, f->width, f->height, f->format, w, h,
				AV_PIX_FMT_RGB565LE, SWS_BILINEAR, NULL, NULL, NULL);
			jbyte *pix = (*env)->GetByteArrayElements(env, out, NULL);
			uint8_t *dst[1] = { (uint8_t *)pix };
			int stride[1] = { w * 2 };
			sws_scale(d->sws, (const uint8_t * const *)f->data, f->linesize, 0, f->height, dst, stride);
			(*env)->ReleaseByteArrayElements(env, out, pix, 0);
			frames++;
		}
	}
	if (d->ctx && d->head) {
		free(d->head);
		d->head = NULL;
		d->headlen = 0;
	}
	(*env)->ReleaseByteArrayElements(env, in, buf, JNI_ABORT);
	return frames;
}

/* Returns 0, or -1 without DecoderInit. */
JNIEXPORT jint JNICALL Java_com_welvaza_DecodeRegister_DecoderRelease(JNIEnv *env, jobject obj)
{
	pthread_mutex_lock(&lock);
	struct dec *d = find(env, obj);
	if (d)
		drop(env, d);
	pthread_mutex_unlock(&lock);
	return d ? 0 : -1;
}
