package com.velnenor.photopro.util;

import android.util.SparseArray;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * This is helper class for deleting XMP data.
 *
 */
public class JpegXMPRemover {

	/**
	 * Remove XMP data from byte stream simply when it is found as exists XMP or not.
	 * @return jpeg data
	 */
	public static ByteBuffer cutOffXmpData(ByteBuffer jpeg) {
		SparseArray<MarkerType> markerArray = scanMarkerIndex(jpeg);

		// error case
		if (markerArray == null) return null;

		// not found XMP marker
		if (markerArray.indexOfValue(MarkerType.XMP) == -1) return jpeg;

		// The result is a new buffer, and the input's position is left at its end.
		return cutOff(jpeg, markerArray, MarkerType.XMP);

	}

	/**
	 * Copies the JPEG without every segment of a listed type. The input position must be 0 on
	 * entry, which the scan's final rewind provides, and the whole capacity is treated as the
	 * image.
	 */
	private static ByteBuffer cutOff(
			ByteBuffer jpeg, SparseArray<MarkerType> markerArray, MarkerType ... typesToCutOff) {
		// The clone keeps only the segments to drop, and its sorted keys visit them in file order.
		SparseArray<MarkerType> cloned = markerArray.clone();
		int removeSize = 0;
		for (int index = 0; index < markerArray.size(); index++) {
			int nowIndex = markerArray.keyAt(index);
			MarkerType type = markerArray.get(nowIndex);
			if (Arrays.asList(typesToCutOff).contains(type)) {
				// A segment is its 2-byte marker plus the length field value, which counts the
				// field itself, so a length of 0x0010 removes 18 bytes.
				removeSize += type.calculateSegmentSize(jpeg, nowIndex);
			} else {
				cloned.remove(nowIndex);
			}
		}
		ByteBuffer result = ByteBuffer.allocate(jpeg.capacity() - removeSize);
		for (int index = 0; index < cloned.size(); index++) {
			int nowIndex = cloned.keyAt(index);
			MarkerType type = cloned.get(nowIndex);
			// A segment starting right at the current position has no preceding bytes to copy.
			if ((nowIndex - jpeg.position()) == 0) {
				jpeg.position(jpeg.position() + type.calculateSegmentSize(jpeg, nowIndex));
			} else {
				byte[] buffer = new byte[(nowIndex - jpeg.position())];
				jpeg.get(buffer, 0, buffer.length);
				result.put(buffer);
				jpeg.position(jpeg.position() + type.calculateSegmentSize(jpeg, nowIndex));
			}
		}
		if (jpeg.remaining() > 0) {
			byte[] remaining = new byte[jpeg.remaining()];
			jpeg.get(remaining, 0, remaining.length);
			result.put(remaining);
			result.rewind();
		}
		return result;
	}

	private static final int DEF_BYTE_RANGE = 2;
	private static final byte[] MARKER_SOI = new byte[] { (byte) 0xFF, (byte) 0xD8 };
	private static final byte[] MARKER_EOI = new byte[] { (byte) 0xFF, (byte) 0xD9 };
	private static final byte[] MARKER_APP_1 = new byte[] { (byte) 0xFF, (byte) 0xE1 };
	private static final byte[] MARKER_APP_3 = new byte[] { (byte) 0xFF, (byte) 0xE3 };
	private static final byte[] MARKER_APP_4 = new byte[] { (byte) 0xFF, (byte) 0xE4 };
	private static final byte[] MARKER_APP_5 = new byte[] { (byte) 0xFF, (byte) 0xE5 };
	private static final byte[] MARKER_DQT = new byte[] { (byte) 0xFF, (byte) 0xDB };
	private static final byte[] MARKER_SOF = new byte[] { (byte) 0xFF, (byte) 0xC0 };
	private static final byte[] MARKER_DHT = new byte[] { (byte) 0xFF, (byte) 0xC4 };
	private static final byte[] MARKER_SOS = new byte[] { (byte) 0xFF, (byte) 0xDA };
	private static final byte[] UNKNOWN = new byte[] { 0x00, 0x00 };
	/**
	 * findMarkerType tries constants in declaration order and returns the first match. EXIF and
	 * XMP share the APP1 marker, so only their signatures tell them apart, and an APP1 with
	 * another signature comes out as NONE. IMAGE has no marker and is never matched by bytes.
	 */
	private enum MarkerType {
		SOI(MARKER_SOI, null),
		EOI(MARKER_EOI, null),
		EXIF(MARKER_APP_1, "Exif\0\0".getBytes()),
		XMP(MARKER_APP_1, "http://ns.adobe.com/xap/1.0/\0".getBytes()),
		EMPTY_APP3(MARKER_APP_3, null),
		EMPTY_APP4(MARKER_APP_4, null),
		EMPTY_APP5(MARKER_APP_5, null),
		DQT(MARKER_DQT, null),
		SOF(MARKER_SOF, null),
		DHT(MARKER_DHT, null),
		SOS(MARKER_SOS, null),
		IMAGE(null, null),
		NONE(UNKNOWN, null);

		final byte[] mMarker;
		final byte[] mSignature;
		private MarkerType(byte[] marker, byte[] signature) {
			this.mMarker = marker;
			this.mSignature = signature;
		}
		int markerLength() {
			return mMarker != null ? mMarker.length : 0;
		}
		boolean compareMarker(byte[] marker) {
			return Arrays.equals(mMarker, marker);
		}
		boolean compareSignature(ByteBuffer jpeg, int markerIndex) {
			if (mSignature == null) return false; // use compare Marker
			int signatureIndex = getSignatureIndex(markerIndex);
			for (int i = 0; i < mSignature.length; i++) {
				if (jpeg.get(signatureIndex + i) != mSignature[i]) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The signature follows the marker and its 2-byte length field.
		 */
		int getSignatureIndex(int markerIndex) {
			return markerIndex + markerLength() + DEF_BYTE_RANGE;
		}
		int getDataSizeIndex(int markerIndex) {
			return markerIndex + markerLength();
		}
		int calculateDataSize(ByteBuffer jpeg, int markerIndex) {
			if (markerIndex == -1) return 0;
			// SOI and EOI stand alone and carry no length field.
			if (this == SOI || this == EOI) {
				return 0;
			}
			int index = getDataSizeIndex(markerIndex);
			return readInt(jpeg, index);
		}
		int calculateSegmentSize(ByteBuffer jpeg, int markerIndex) {
			if (markerIndex == -1) return 0;
			return calculateDataSize(jpeg, markerIndex) + markerLength();
		}

		/**
		 * Returns { width, height } for SOF, null for other types.
		 */
		Object getInfo(ByteBuffer jpeg, int markerIndex) {
			switch(this) {
			case SOF :
				// skip marker, segment length and sample precision
				int index = markerIndex + markerLength() + DEF_BYTE_RANGE + 1;
				int[] info = new int[2];
				info[0] = readInt(jpeg, index + 2); // Width
				info[1] = readInt(jpeg, index); // Height
				return info;
			default :
				return null;
			}
		}


		//byte 2byte to converts int.
		int readInt(ByteBuffer jpeg, int index) {
			byte[] buffer = new byte[DEF_BYTE_RANGE];
			for (int i = 0; i < buffer.length; i++) {
				buffer[i] = jpeg.get(index + i);
			}
			return byteToInt(buffer);
		}
		/**
		 * Big-endian unsigned. Bytes 0x01, 0xF4 give 500, and a negative byte such as 0xFF is
		 * lifted to 255 first.
		 */
		int byteToInt(byte ... bytes) {
			int result = 0;
			for (int i = 0; i < bytes.length; i++) {
				int value = bytes[i];
				if (value < 0) {
					value += 256;
				}
				result += (value << (((bytes.length - 1) - i) * 8));
			}
			return result;
		}
	}


	/**
	 * Scan markers and return index and marker that is mapping by SaprseArray.
	 * In the last of this method will rewind this buffer position.
	 */
	private static SparseArray<MarkerType> scanMarkerIndex(ByteBuffer raw) {
		// The scan reads by absolute index, and the final rewind leaves position 0 for cutOff.
		raw.rewind();

		SparseArray<MarkerType> markers = new SparseArray<MarkerType>();
		byte[] marker = new byte[DEF_BYTE_RANGE];

		int index = 0;
		// SOI must sit at offset 0. EOI is searched backward from the last byte, and only within
		// the last 0xFFFF bytes.
		int soi = findIndexFromTop(raw, index, MarkerType.SOI.mMarker);
		int eoi = findIndexFromLast(raw, index, MarkerType.EOI.mMarker);

		// not found SOI or EOI return null;
		if (soi != index || eoi == -1) {
			return null;
		}

		// check SOI
		markers.append(index, MarkerType.SOI);
		index = MarkerType.SOI.markerLength(); // current index for add
		raw.position(index);

		// check small markers
		while (raw.remaining() > 0) {
			index = raw.position();
			raw.get(marker, 0, marker.length);
			MarkerType type = findMarkerType(raw, index, marker);
			int markerDataSize = 0;
			if (type != MarkerType.NONE) {
				markerDataSize = type.calculateDataSize(raw, index);
			} else if (markers.valueAt(markers.size() - 1) == MarkerType.SOS) {
				// maybe IMAGE is here
				int sofPos = markers.indexOfValue(MarkerType.SOF);
				// Without a baseline SOF there is no size to check, so the entry is kept as NONE
				// and the scan stops here.
				if (sofPos < 0) {
					markers.append(index, type);
					break;
				}
				int sofIndex = markers.keyAt(sofPos);
				// After SOS, unknown bytes are the compressed scan. They count as IMAGE only when
				// the bytes from here to EOI are fewer than width times height, for example under
				// 12,000,000 bytes for 4000x3000, using the SOF entry found earlier in the array.
				int[] info = (int[]) MarkerType.SOF.getInfo(raw, sofIndex);

				// check image bytes come from SOS to EOI
				markerDataSize = eoi - index;
				if (markerDataSize < (info[0] * info[1])) {
					type = MarkerType.IMAGE;
				}
			} else if (DEF_BYTE_RANGE < raw.remaining()) {
				//this is added to next marker index when type == NONE
				markerDataSize = type.calculateDataSize(raw, index);
			}
			markers.append(index, type);
			// IMAGE has zero marker length, so this jumps straight to EOI. A NONE with no size
			// stops the scan, but its entry is still recorded.
			if (type != MarkerType.NONE || 0 < markerDataSize) {
				index += type.markerLength() + markerDataSize;
				// A length pointing past the end ends the loop instead of throwing.
				if (index > raw.capacity()) {
					raw.position(raw.capacity());
				} else {
					raw.position(index);
				}
			} else {
				break;
			}
		}

		raw.rewind();
		if (CamLog.DEBUG) {
			CamLog.d("Jpeg marker scan result: E");
			for (index = 0; index < markers.size(); index++) {
				CamLog.d("index = " + markers.keyAt(index)
						+ ", type = " + markers.valueAt(index).name());
			}
			CamLog.d("Jpeg marker scan result: X");
		}
		return markers;
	}

	private static MarkerType findMarkerType(
			ByteBuffer jpeg, int markerIndex, byte[] marker) {
		MarkerType[] values = MarkerType.values();
		for (MarkerType type : values) {
			if (type.compareMarker(marker)) {
				if (type.mSignature != null) {
					if (!type.compareSignature(jpeg, markerIndex)) {
						continue;
					}
				}
				return type;
			}
		}
		return MarkerType.NONE;
	}

	private static int findIndexFromTop(ByteBuffer jpeg, int offset, byte[] marker) {
		return findIndex(jpeg, offset, marker, 1);
	}

	private static int findIndexFromLast(ByteBuffer jpeg, int offset, byte[] marker) {
		return findIndex(jpeg, offset, marker, -1);
	}

	private static int findIndex(ByteBuffer jpeg, int offset, byte[] marker, int seekFactor) {
		int index = offset;
		if (seekFactor <= 0) {
			index = jpeg.capacity() - 1 - offset;
		}
		for (int i = 0; i < 0xFFFF; i++, index += seekFactor) {
			if (index < 0 || jpeg.capacity() <= index) {
				break;
			}
			for (int j = (marker.length - 1); j >= 0; j--) {
				int check = index - ((marker.length - 1) - j);
				if (jpeg.get(check) != marker[j]) {
					break;
				} else if (j == 0) {
					// index is where the marker's last byte matched, so this gives the position of
					// its first byte.
					return index - (marker.length) + 1;
				}
			}
		}
		return -1;
	}

}
