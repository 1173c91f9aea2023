package com.obbelix.rtc;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;

public class MediaCodecUtil {
	/**
	 * Input color format for the first listed encoder of mime (the one createEncoderByType picks):
	 * YUV420 semi-planar if it takes it, else YUV420 planar if it takes that. Falls back to
	 * semi-planar when no encoder for mime is listed or it takes neither.
	 */
	public static int getColorFormat(String mime) {
		for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
			MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
			if (!info.isEncoder()) {
				continue;
			}
			for (String type : info.getSupportedTypes()) {
				// The mime comparison ignores case, so "VIDEO/AVC" matches "video/avc".
				if (type.equalsIgnoreCase(mime)) {
					boolean planar = false;
					// Semi-planar wins even when planar is listed before it. Planar is kept only
					// as the fallback.
					for (int format : info.getCapabilitiesForType(type).colorFormats) {
						if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
							return format;
						}
						if (format == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
							planar = true;
						}
					}
					return planar ? MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
							: MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
				}
			}
		}
		return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
	}
}
