/*
 * Serializable message from a history calculator run, made of an error flag, an i18n key and its
 * parameters. The key is stored as its string and rebuilt into a new I18nKey on each getI18nKey
 * call; a null key stays null in both directions.
 */
package com.syverix.dataplane.indexer;

import com.syverix.dataplane.util.I18nKey;

import java.io.Serializable;
import java.util.Arrays;

public class HistoryCalculatorMessage implements Serializable {
	static final long serialVersionUID = 3970290715696935281L;
	private Boolean isError;
	private String i18nText;
	private Serializable[] parameters;

	/**
	 * Leaves every field null, so getI18nKey returns null and getParameters returns null.
	 */
	public HistoryCalculatorMessage() {
	}

	public HistoryCalculatorMessage(Boolean isError, I18nKey i18nKey, Serializable... parameters) {
		this.isError = isError;
		this.i18nText = i18nKey != null ? i18nKey.getKey() : null;
		this.parameters = parameters;
	}

	/**
	 * Returns the error flag itself: true marks an error, and it may be null.
	 */
	public Boolean getMessageType() {
		return isError;
	}

	public I18nKey getI18nKey() {
		return i18nText != null ? new I18nKey(i18nText) : null;
	}

	public Serializable[] getParameters() {
		return parameters;
	}

	/**
	 * Two messages are equal when key text, error flag and parameters all match; the parameters
	 * are compared element by element with Arrays.equals, and a null field equals only null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		HistoryCalculatorMessage message = (HistoryCalculatorMessage) o;

		if (i18nText != null ? !i18nText.equals(message.i18nText) : message.i18nText != null) return false;
		if (isError != null ? !isError.equals(message.isError) : message.isError != null) return false;
		if (!Arrays.equals(parameters, message.parameters)) return false;

		return true;
	}

	/**
	 * Combines the same three fields that equals compares, with null counted as 0, so equal
	 * messages hash equally.
	 */
	@Override
	public int hashCode() {
		int result = isError != null ? isError.hashCode() : 0;
		result = 31 * result + (i18nText != null ? i18nText.hashCode() : 0);
		result = 31 * result + (parameters != null ? Arrays.hashCode(parameters) : 0);
		return result;
	}
}
