package com.obvovan.ptouch.sdk;

import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Fields of a template header. The mark (0x90) is byte 0 and the header size byte 1, as
 * Template reads them; the data type (0x100) is bytes 6-7, so byte 7 is 1 as Template.isTemplate
 * checks, and the registration key is byte 12, as Template.keyMatch compares. Numbers are
 * little-endian.
 */
public enum TemplateHeader {
	FILE_HEADER_MARK(0, 1), FILE_HEADER_SIZE(1, 1), DATA_TYPE(6, 2), DATA_SZIE(8, 4), REGISTRATION(12, 1),
	CHECKSUM(14, 2), REFIX(16, 4), NAME(20, 44);

	private final int offset;
	private final int size;

	TemplateHeader(int offset, int size) {
		this.offset = offset;
		this.size = size;
	}

	public int getValue(byte[] header) {
		int value = 0;
		for (int i = size - 1; i >= 0; i--) {
			value = (value << 8) | (header[offset + i] & 0xff);
		}
		return value;
	}

	/** The field holds seconds since 1970. */
	public Date getDate(byte[] header) {
		return new Date((getValue(header) & 0xffffffffL) * 1000);
	}

	/** The field holds UTF-8 text padded with zero bytes. */
	public String getText(byte[] header) throws UnsupportedEncodingException {
		return new String(header, offset, size, "UTF-8").trim();
	}
}
