/*
 * Stand-in for the native "videogesture" library behind Engine.java, not the real recogniser.
 * While bright pixels are in view it follows their centroid and writes each move of more than
 * width/16 pixels as U, D, L or R; on the first frame without them it looks the stroke up in the
 * data file, whose lines read "CODE STROKE" (e.g. "4 R").
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX 64

static int mCodes[MAX], mCount, mWidth, mHeight, mTracking;
static char mStrokes[MAX][32], mStroke[32];
static long mX, mY;

JNIEXPORT jboolean JNICALL Java_cn_welrirel_swdc_android_sandbox_videogesture_Engine_native_1init(
		JNIEnv *env, jclass cls, jstring datafn, jint width, jint height) {
	const char *fn = (*env)->GetStringUTFChars(env, datafn, NULL);
	FILE *f = fopen(fn, "r");

	(*env)->ReleaseStringUTFChars(env, datafn, fn);
	mCount = mTracking = 0;
	mStroke[0] = 0;
	mWidth = width;
	mHeight = height;
	if (f == NULL) {
		return JNI_FALSE;
	}
	while (mCount < MAX && fscanf(f, "%d %31s", &mCodes[mCount], mStrokes[mCount]) == 2) {
		mCount++;
	}
	fclose(f);
	return mCount > 0;
}

JNIEXPORT jboolean JNICALL Java_cn_welrirel_swdc_android_sandbox_videogesture_Engine_native_1release(
		JNIEnv *env, jclass cls) {
	mCount = mTracking = 0;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_cn_welrirel_swdc_android_sandbox_videogesture_Engine_native_1recognize(
		JNIEnv *env, jclass cls, jbyteArray data) {
	long size = (*env)->GetArrayLength(env, data), sx = 0, sy = 0, n = 0, i, dx, dy;
	jbyte *luma = (*env)->GetByteArrayElements(env, data, NULL);
	size_t len = strlen(mStroke);
	int code = 0;

	for (i = 0; i < size && i < (long) mWidth * mHeight; i++) {
		if ((unsigned char) luma[i] > 200) {
			sx += i % mWidth;
			sy += i / mWidth;
			n++;
		}
	}
	(*env)->ReleaseByteArrayElements(env, data, luma, JNI_ABORT);

	if (n == 0) {
		// no stroke matches no line, as fscanf reads no empty one
		for (i = 0; i < mCount; i++) {
			if (strcmp(mStrokes[i], mStroke) == 0) {
				code = mCodes[i];
				break;
			}
		}
		mTracking = 0;
		mStroke[0] = 0;
		return code;
	}
	dx = sx / n - mX;
	dy = sy / n - mY;
	if (mTracking && labs(dx) <= mWidth / 16 && labs(dy) <= mWidth / 16) {
		return 0;
	}
	if (mTracking && len < sizeof(mStroke) - 1) {
		// the larger axis gives the letter; image y grows downwards
		char c = labs(dx) > labs(dy) ? (dx > 0 ? 'R' : 'L') : (dy > 0 ? 'D' : 'U');

		if (len == 0 || mStroke[len - 1] != c) {
			mStroke[len] = c;
			mStroke[len + 1] = 0;
		}
	}
	mTracking = 1;
	mX = sx / n;
	mY = sy / n;
	return 0;
}
