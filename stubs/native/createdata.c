/*
 * Stand-in for the native library createdata that the SDK's PrintData and PrinterModel load.
 * It turns a page image into print data in three steps:
 *  - byteFileWrite stores pixels (Android ARGB ints) in a raw RGB file: 3 bytes per pixel (red,
 *    green, blue), row after row, no header. Transparent pixels are laid on white.
 *  - makeOneBitBitmap reads that file, scales the image to the drawn size (each drawn pixel is
 *    the mean grey of the file pixels it covers), turns it a quarter turn clockwise for
 *    landscape, and makes it one bit deep: 1 is black, rows of (width + 7) / 8 bytes, the
 *    leftmost pixel in the high bit. ditherMode 0 cuts at mid grey, 1 uses an ordered 4x4
 *    pattern, 2 diffuses the error (Floyd-Steinberg). The drawn size already gives the scale, so
 *    scaleWidth, ditherOption and isTxt are not needed.
 *  - oneBitBitmapToRaster and oneBitBitmapToRasterPj place that bitmap at an offset on a page
 *    and give every line of the page as FlgData (the line command) followed by WriteSize bytes
 *    of pixels, clipped to the page width. The Pj variant takes the bitmap's row length as
 *    byteWidth; the bitmap is already turned, so landscape, is4bit and colorType change nothing.
 * Failures give false or null.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

JNIEXPORT jboolean JNICALL Java_com_obvovan_ptouch_sdk_PrintData_byteFileWrite(JNIEnv *env, jclass cls,
		jintArray dataInt, jint maxPos, jstring filePathStr, jboolean isAdd)
{
	const char *path = (*env)->GetStringUTFChars(env, filePathStr, NULL);
	FILE *file = fopen(path, isAdd ? "ab" : "wb");
	(*env)->ReleaseStringUTFChars(env, filePathStr, path);
	unsigned char *rgb = malloc((size_t) maxPos * 3 + 1);
	if (file == NULL || rgb == NULL) {
		if (file != NULL) fclose(file);
		free(rgb);
		return JNI_FALSE;
	}
	jint *pixels = (*env)->GetIntArrayElements(env, dataInt, NULL);
	for (jint i = 0; i < maxPos; i++) {
		unsigned int pixel = (unsigned int) pixels[i], alpha = pixel >> 24;
		for (int c = 0; c < 3; c++) {
			unsigned int value = (pixel >> (16 - 8 * c)) & 0xff;
			rgb[i * 3 + c] = (unsigned char) ((value * alpha + 255 * (255 - alpha)) / 255);
		}
	}
	(*env)->ReleaseIntArrayElements(env, dataInt, pixels, JNI_ABORT);
	int ok = fwrite(rgb, 3, (size_t) maxPos, file) == (size_t) maxPos;
	free(rgb);
	ok = fclose(file) == 0 && ok;
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrintData_makeOneBitBitmap(JNIEnv *env, jclass cls,
		jstring bitmapFilePath, jint fileWidth, jint fileHeight, jint ditherMode, jint ditherOption,
		jboolean isLandscape, jdouble scaleWidth, jint drawWidth, jint drawHeight, jint isTxt)
{
	static const int pattern[4][4] = { { 0, 8, 2, 10 }, { 12, 4, 14, 6 }, { 3, 11, 1, 9 }, { 15, 7, 13, 5 } };
	size_t size = (size_t) fileWidth * fileHeight * 3;
	int outWidth = isLandscape ? drawHeight : drawWidth, outHeight = isLandscape ? drawWidth : drawHeight;
	int stride = (outWidth + 7) / 8;
	const char *path = (*env)->GetStringUTFChars(env, bitmapFilePath, NULL);
	FILE *file = fopen(path, "rb");
	(*env)->ReleaseStringUTFChars(env, bitmapFilePath, path);
	unsigned char *rgb = malloc(size + 1);
	int *grey = malloc((size_t) outWidth * outHeight * sizeof(int) + 1);
	unsigned char *bits = calloc((size_t) stride * outHeight + 1, 1);
	jbyteArray result = NULL;
	if (file == NULL || rgb == NULL || grey == NULL || bits == NULL || fread(rgb, 1, size, file) != size) {
		goto end;
	}
	for (int y = 0; y < outHeight; y++) {
		for (int x = 0; x < outWidth; x++) {
			int dx = isLandscape ? y : x, dy = isLandscape ? drawHeight - 1 - x : y;
			int x0 = (int) ((long long) dx * fileWidth / drawWidth), x1 = (int) ((long long) (dx + 1) * fileWidth / drawWidth);
			int y0 = (int) ((long long) dy * fileHeight / drawHeight), y1 = (int) ((long long) (dy + 1) * fileHeight / drawHeight);
			long long sum = 0, count = 0;
			if (x1 <= x0) x1 = x0 + 1;
			if (y1 <= y0) y1 = y0 + 1;
			for (int sy = y0; sy < y1; sy++) {
				for (int sx = x0; sx < x1; sx++) {
					const unsigned char *p = rgb + ((size_t) sy * fileWidth + sx) * 3;
					sum += (p[0] * 299 + p[1] * 587 + p[2] * 114) / 1000;
					count++;
				}
			}
			grey[y * outWidth + x] = (int) (sum / count);
		}
	}
	for (int y = 0; y < outHeight; y++) {
		for (int x = 0; x < outWidth; x++) {
			int *g = grey + y * outWidth + x;
			int black = *g < (ditherMode == 1 ? pattern[y & 3][x & 3] * 16 + 8 : 128);
			if (ditherMode == 2) {
				int error = *g - (black ? 0 : 255);
				if (x + 1 < outWidth) g[1] += error * 7 / 16;
				if (y + 1 < outHeight) {
					if (x > 0) g[outWidth - 1] += error * 3 / 16;
					g[outWidth] += error * 5 / 16;
					if (x + 1 < outWidth) g[outWidth + 1] += error / 16;
				}
			}
			if (black) bits[y * stride + x / 8] |= 0x80 >> (x & 7);
		}
	}
	result = (*env)->NewByteArray(env, stride * outHeight);
	if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, stride * outHeight, (jbyte *) bits);
end:
	if (file != NULL) fclose(file);
	free(rgb);
	free(grey);
	free(bits);
	return result;
}

static jbyteArray toRaster(JNIEnv *env, jbyteArray oneBitBitmapData, int drawWidth, int drawHeight, int rowBytes,
		int xOffset, int yOffset, int pageWidth, int pageHeight, jbyteArray flgData, int lineBytes)
{
	int commandSize = flgData == NULL ? 0 : (*env)->GetArrayLength(env, flgData);
	size_t lineSize = (size_t) commandSize + lineBytes;
	if ((*env)->GetArrayLength(env, oneBitBitmapData) < rowBytes * drawHeight) return NULL;
	unsigned char *raster = calloc(lineSize * pageHeight + 1, 1);
	if (raster == NULL) return NULL;
	jbyte *bits = (*env)->GetByteArrayElements(env, oneBitBitmapData, NULL);
	for (int y = 0; y < pageHeight; y++) {
		unsigned char *line = raster + y * lineSize;
		if (commandSize > 0) (*env)->GetByteArrayRegion(env, flgData, 0, commandSize, (jbyte *) line);
		int sy = y - yOffset;
		if (sy < 0 || sy >= drawHeight) continue;
		for (int x = 0; x < drawWidth; x++) {
			int px = x + xOffset;
			if ((bits[sy * rowBytes + x / 8] & (0x80 >> (x & 7))) && px >= 0 && px < pageWidth && px < lineBytes * 8) {
				line[commandSize + px / 8] |= 0x80 >> (px & 7);
			}
		}
	}
	(*env)->ReleaseByteArrayElements(env, oneBitBitmapData, bits, JNI_ABORT);
	jbyteArray result = (*env)->NewByteArray(env, (jsize) (lineSize * pageHeight));
	if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) (lineSize * pageHeight), (jbyte *) raster);
	free(raster);
	return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterModel_oneBitBitmapToRaster(JNIEnv *env, jclass cls,
		jbyteArray oneBitBitmapData, jint drawImageWidth, jint drawImageHeight, jint wOffset, jint hOffset,
		jint pdfImageWidth, jint pdfImageHeight, jbyteArray flgData, jint writeSize, jint colorType)
{
	return toRaster(env, oneBitBitmapData, drawImageWidth, drawImageHeight, (drawImageWidth + 7) / 8, wOffset, hOffset,
			pdfImageWidth, pdfImageHeight, flgData, writeSize);
}

JNIEXPORT jbyteArray JNICALL Java_com_obvovan_ptouch_sdk_PrinterModel_oneBitBitmapToRasterPj(JNIEnv *env, jclass cls,
		jbyteArray oneBitBitmapData, jint drawImageWidth, jint drawImageHeight, jint xOffset, jint yOffset,
		jint printerImageWidth, jint printerImageHeight, jboolean landscape, jboolean is4bit, jbyteArray flgData,
		jint writeSize, jint byteWidth, jint colorType)
{
	return toRaster(env, oneBitBitmapData, drawImageWidth, drawImageHeight, byteWidth, xOffset, yOffset,
			printerImageWidth, printerImageHeight, flgData, writeSize);
}
