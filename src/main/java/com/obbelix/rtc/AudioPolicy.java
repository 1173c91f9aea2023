/*
 * Holds audio and video media settings with built-in defaults that a JSON document can override,
 * and exposes them through getters, a JSON dump and a static current instance. parseConfigJson
 * parses text and hands the object to applyRemoteConfig, which first fills the video StreamConfig
 * from the "2000" object and then the audio fields from the "1000" object. Unparsable text, or a
 * missing section, changes nothing in that section. queryDeviceInfo works separately: it posts the
 * device brand and model over HTTPS and returns the Base64-decoded "param" of a successful reply,
 * or null.
 */
package com.obbelix.rtc;

import android.media.MediaRecorder;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import com.obbelix.rtc.pellemex.StreamConfig;

public class AudioPolicy {
	/**
	 * getInstance returns null until setCurrent has been called. Access is unsynchronised.
	 */
	private static AudioPolicy instance = null;
	public static void setCurrent(AudioPolicy policy) {
		instance = policy;
	}

	public static AudioPolicy getInstance() {
		return instance;
	}

	/**
	 * Pairs an enable flag with a mode for one audio route. parseAecmConfig reads keys "1002" and
	 * "1003" and keeps the current value for whichever is absent, so a partial object changes only
	 * what it names.
	 */
	public static class AecmPolicy {
		private boolean enableAecm = false;
		private int aecmMode = 3;

		public AecmPolicy(boolean enable, int mode) {
			enableAecm = enable;
			aecmMode = mode;
		}

		public boolean isEnabled() {
			return enableAecm;
		}

		public void setEnabled(boolean enableAecm) {
			this.enableAecm = enableAecm;
		}

		public int getMode() {
			return aecmMode;
		}

		public void setMode(int aecmMode) {
			this.aecmMode = aecmMode;
		}

		@Override
		public String toString() {
			return "enableAecm: " + enableAecm + ", " + "aecmMode: " + aecmMode;
		}

		public void parseAecmConfig(JSONObject json) {
			enableAecm = json.optBoolean("1002", enableAecm);
			aecmMode = json.optInt("1003", aecmMode);
		}
	}

	// sdk-default, 服务器下发值，本地/服务器查询
	private String policySource = "sdk-default";

	private int codec = 103;
	// 耳机off时AECM默认配置
	private AecmPolicy aecmHeadsetOff = new AecmPolicy(false, 3);
	// 耳机on时AECM默认配置
	private AecmPolicy headsetOn = new AecmPolicy(false, 2);

	// 全局默认开启
	private boolean enableDtx = true;
	private boolean enablePacketCombine = false;
	private boolean enableNoiseSuppression = true;
	private boolean enableGainControl = true;
	private double outputGain = 1.0;

	private int noiseSuppressionLevel = 4;

	// AudioRecord source
	private int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;

	public void parseConfigJson(String configJson) {
		JSONObject json = null;
		try {
			json = new JSONObject(configJson);
		} catch (JSONException e) {
			return;
		}

		applyRemoteConfig(json);
	}

	public void applyRemoteConfig(JSONObject json) {
		if (null == json) {
			return;
		}
		
		// Video settings are read before the audio section and independently of it, so a document
		// holding only "2000" still updates the StreamConfig.
		parseVideoConfig(json);

		// audio
		JSONObject audioObj = json.optJSONObject("1000");
		if (null != audioObj) {
			// 设备标识
			String policySource = audioObj.optString("device_key");
			// optString gives an empty string for a missing device_key, so an audio object without
			// that key sets policySource to the empty string.
			if (null != policySource) {
				this.policySource = policySource;
			}

			// codec
			codec = audioObj.optInt("1011", codec);

			// 耳机off时AECM配置
			JSONObject earpieceObj = audioObj.optJSONObject("1008");
			// Key "1008" fills aecmHeadsetOff, which getSpeakerAecm returns; key "1001" below
			// fills headsetOn, which getHeadsetAecm returns.
			if (null != earpieceObj) {
				aecmHeadsetOff.parseAecmConfig(earpieceObj);
			}

			// 耳机on时AECM配置
			JSONObject speakerObj = audioObj.optJSONObject("1001");
			if (null != speakerObj) {
				headsetOn.parseAecmConfig(speakerObj);
			}

			// audio source
			String audioSourceStr = audioObj.optString("1006");
			// Only the four exact, case-sensitive names below change audioSource. A missing key,
			// which optString turns into an empty string, or any other text leaves the current
			// source. The fields after this keep their value when their key is absent, except
			// outputGain, which falls back to 1.0 and so is reset whenever key 1010 is missing.
			if (null != audioSourceStr) {
				if ("VOICE_COMMUNICATION".equals(audioSourceStr)) {
					audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
				} else if ("VOICE_CALL".equals(audioSourceStr)) {
					audioSource = MediaRecorder.AudioSource.VOICE_CALL;
				} else if ("MIC".equals(audioSourceStr)) {
					audioSource = MediaRecorder.AudioSource.MIC;
				} else if ("DEFAULT".equals(audioSourceStr)) {
					audioSource = MediaRecorder.AudioSource.DEFAULT;
				}
			}

			// 音量
			outputGain = audioObj.optDouble("1010", 1.0);

			// ns level
			noiseSuppressionLevel = audioObj.optInt("1012",
					noiseSuppressionLevel);

			// dtx
			enableDtx = audioObj.optBoolean("1009", enableDtx);

			// 打包
			enablePacketCombine = audioObj.optBoolean("1005",
					enablePacketCombine);

			// 降噪(默认开启)
			enableNoiseSuppression = audioObj.optBoolean("1004",
					enableNoiseSuppression);

			// 增益控制(默认开启)
			enableGainControl = audioObj.optBoolean("1007", enableGainControl);
		}
	}
	
	// 视频配置
	private String deviceKey = "sdk-default";
	/**
	 * One StreamConfig instance is updated in place by parseVideoConfig and returned as is by
	 * toStreamConfig, so a caller holding it sees later updates.
	 */
	private StreamConfig videoPolicy = new StreamConfig();
	private void parseVideoConfig(JSONObject json){
		// video
		JSONObject videoObj = json.optJSONObject("2000");
		// Nothing here changes when the document has no "2000" object. A missing device_key
		// empties deviceKey, just as on the audio side.
		if (null != videoObj) {
			// 设备标识
			String deviceKey = videoObj.optString("device_key");
			if (null != deviceKey) {
				this.deviceKey = deviceKey;
			}
			// 视频编解码器类型
			String videGec = videoObj.optString("2003", "h264");
			// Only "h265" sets encodeCodec to 1. "h264", a missing key and anything else all set 0.
			if (videGec.equals("h264")) {
				videoPolicy.encodeCodec = 0;
			} else if (videGec.equals("h265")) {
				videoPolicy.encodeCodec = 1;
			} else {
				videoPolicy.encodeCodec = 0;
			}
			// Falls back to true rather than to the current value, so a video object without key
			// 2013 turns beauty on again.
			videoPolicy.enableBeauty = videoObj.optBoolean("2013", true);
			// The filter intensity and level are read only when enableBeauty is true. Otherwise their
			// previous values remain.
			if (videoPolicy.enableBeauty) {
				videoPolicy.openglIntensity = videoObj.optInt("2014", 80);
				videoPolicy.openglFlag = videoObj.optInt("2015", 5);

				// Out-of-range values fall back to defaults rather than clamping. Intensity outside
				// 0..100 becomes 80, and a level outside 1..6 becomes 5.
				if (videoPolicy.openglIntensity < 0 || videoPolicy.openglIntensity > 100) {
					videoPolicy.openglIntensity = 80;
				}

				if (videoPolicy.openglFlag < 1 || videoPolicy.openglFlag > 6) {
					videoPolicy.openglFlag = 5;
				}
			}

			// Derived from hardEncode, which this parser does not set: 1 when hardEncode is true, 2
			// otherwise.
			videoPolicy.encodeMode = videoPolicy.hardEncode ? 1 : 2;
		}
	}

	public int getAudioSource() {
		return audioSource;
	}

	public int getNsLevel() {
		return noiseSuppressionLevel;
	}

	public int getCodec() {
		return codec;
	}

	public AecmPolicy getSpeakerAecm() {
		return aecmHeadsetOff;
	}

	public AecmPolicy getHeadsetAecm() {
		return headsetOn;
	}

	public boolean isPacketCombine() {
		return enablePacketCombine;
	}

	public boolean isNsEnabled() {
		return enableNoiseSuppression;
	}

	@Override
	public String toString() {
		// Serialises the current state as an object with "audioPolicy" and "videoPolicy" members.
		// An audioSource other than the four known constants is written as "unknown". A
		// JSONException is printed, and whatever was built so far is returned.
		JSONObject root = new JSONObject();
		try {
			JSONObject audio = new JSONObject();
			audio.put("policySource", policySource);
			audio.put("codec", codec);

			JSONObject earpiece = new JSONObject();
			earpiece.put("enableAecm", aecmHeadsetOff.enableAecm);
			earpiece.put("aecmMode", aecmHeadsetOff.aecmMode);
			audio.put("aecmHeadsetOff", earpiece);

			JSONObject speaker = new JSONObject();
			speaker.put("enableAecm", headsetOn.enableAecm);
			speaker.put("aecmMode", headsetOn.aecmMode);
			audio.put("headsetOn", speaker);

			String formatAudioSource = "unknown";
			switch (audioSource) {
			case MediaRecorder.AudioSource.VOICE_COMMUNICATION:
				formatAudioSource = "VOICE_COMMUNICATION";
				break;
			case MediaRecorder.AudioSource.VOICE_CALL:
				formatAudioSource = "VOICE_CALL";
				break;
			case MediaRecorder.AudioSource.DEFAULT:
				formatAudioSource = "DEFAULT";
				break;
			case MediaRecorder.AudioSource.MIC:
				formatAudioSource = "MIC";
				break;
			}

			audio.put("audioSource", formatAudioSource);
			audio.put("outputGain", outputGain);
			audio.put("noiseSuppressionLevel", noiseSuppressionLevel);
			audio.put("enableDtx", enableDtx);
			audio.put("enablePacketCombine", enablePacketCombine);
			audio.put("enableNoiseSuppression", enableNoiseSuppression);
			audio.put("enableGainControl", enableGainControl);
			
			JSONObject video = new JSONObject();
			video.put("deviceKey", deviceKey);
			video.put("encodeMode", videoPolicy.encodeMode);
			video.put("hardEncode", videoPolicy.hardEncode);
			video.put("hardDecode", videoPolicy.hardDecode);
			video.put("encodeCodec", videoPolicy.encodeCodec);
			video.put("enableBeauty", videoPolicy.enableBeauty);
			video.put("openglIntensity", videoPolicy.openglIntensity);
			video.put("openglFlag", videoPolicy.openglFlag);
			
			root.put("audioPolicy", audio);
			root.put("videoPolicy", video);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return root.toString();
	}

	// 查询服务器，获取档次
	public static String queryDeviceInfo() {
		// Sends {"b": brand, "m": model} as the request body. Every failure is caught and becomes
		// null, whether it is network or I/O, malformed JSON, a missing "code" or "param", or bad
		// Base64. A nonzero code also gives null.
		JSONObject req = new JSONObject();
		String res = null;

		try {
			req.put("b", android.os.Build.BRAND);
			req.put("m", android.os.Build.MODEL);

			URL url = new URL("https://policy.example/query");
			URLConnection conn = url.openConnection();
			// With doOutput set, an HTTP connection sends the written body as a POST request.
			conn.setDoOutput(true);
			conn.setDoInput(true);

			OutputStream os = conn.getOutputStream();
			os.write(req.toString().getBytes());

			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			// The whole reply is read; an empty one fails to parse below, so the method returns null.
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			int len;
			while ((len = in.read(buf)) != -1) {
				reply.write(buf, 0, len);
			}
			res = reply.toString();

			JSONObject resObj = new JSONObject(res);
			if (resObj.getInt("code") == 0) {
				String base64Str = resObj.getString("param");
				// The decoded bytes become a String using the platform default charset.
				res = new String(Base64.decode(base64Str, Base64.DEFAULT));
			} else {
				res = null;
			}
		} catch (Exception e) {
			res = null;
		}

		return res;
	}
	
	/**
	 * Called before the policy is applied to a starting recorder. The values change only through
	 * parseConfigJson and applyRemoteConfig, so there is nothing to re-read here.
	 */
	public void refresh() {
	}

	public StreamConfig toStreamConfig(){
		return videoPolicy;
	}
}
