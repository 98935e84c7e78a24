package EldaVan;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * This class represents an occurrence of an error.
 * It has a message, category and errorcode and an optional stack frame.
 */
public class ErrorRecord implements Serializable
{
	private ErrorCategory category;
	private int code;
	private String message;

	// Stack frame or other detail text
	private String detail;

	// Additional information about the error
	private HashMap<String, String> attributes = new HashMap<String, String>();

	public ErrorRecord(ErrorCategory category, int code, String message, String detail)
	{
		this.category = category;
		this.code = code;
		this.message = message;

		this.detail = detail;
	}

	public ErrorRecord(ErrorCategory category, int code, String message)
	{
		// records the stack frame of the caller
		this(category, code, message, currentFrame(1));
	}

	// Failure code and message
	public ErrorRecord(int code, String message)
	{
		// The category is derived from the code's range.
		this(categoryFromCode(code), code, message, currentFrame(1));
	}

	// Failure category and message
	public ErrorRecord(ErrorCategory category, String message)
	{
		this(category, 0, message, currentFrame(1));
	}

	// Failure message
	public ErrorRecord(String message)
	{
		// Without a code, the category defaults to DATA_SOURCE and the code to 0.
		this(ErrorCategory.DATA_SOURCE, 0, message, currentFrame(1));
	}

	/**
	 * Returns an error category for an error code.
	 * 
	 * @param code the code to examine
	 */
	public static ErrorCategory categoryFromCode(int code)
	{
		// Ranges not listed here fall back to RSB.
		switch (ErrorCodeRanges.rangeOf(code))
		{
			case 1:
				return ErrorCategory.TCP;
			case 2:
				return ErrorCategory.TLS;
			case 3:
				return ErrorCategory.OAUTH;
			case 4:
				return ErrorCategory.HTTP;
			case 6:
				return ErrorCategory.SQL;
			case 8:
				return ErrorCategory.STORAGE;
		}

		return ErrorCategory.RSB;
	}

	/**
	 * Formats a stack frame.
	 */
	public static String formatFrame(StackTraceElement frame)
	{
		return StringUtils.format("  at {0}.{1} ({2}:{3})", false, frame.getClassName(), frame.getMethodName(), frame.getFileName(),
			frame.getLineNumber());
	}

	/**
	 * Returns a frame of the current stack trace.
	 * 
	 * @param offset number of frames to skip above the caller
	 */
	public static String currentFrame(int offset)
	{
		// Skips getStackTrace and currentFrame itself. With offset 1 the calling method is skipped
		// too, so a constructor records its own caller. Returns null when the stack is too
		// shallow.
		int correction = offset + 2;
		StackTraceElement[] elements = Thread.currentThread().getStackTrace();

		if (elements.length > correction)
		{
			return formatFrame(elements[correction]);
		}

		return null;
	}

	/**
	 * Returns the top stack frame of an exception as a String.
	 * 
	 * @param ex
	 */
	public static String topFrame(Throwable ex)
	{
		String result = null;
		StackTraceElement[] frames = ex.getStackTrace();

		if (frames != null && frames.length > 0)
		{
			result = formatFrame(frames[0]);
		}

		return result;
	}

	// Used by the builder
	protected ErrorRecord()
	{ }

	/**
	 * Gets the category of an error.
	 * 
	 * @return the category of an error
	 */
	public ErrorCategory getCategory()
	{
		return category;
	}

	/**
	 * Gets the code of an error.
	 * 
	 * @return the code of an error
	 */
	public int getCode()
	{
		return code;
	}

	/**
	 * Returns the vendor code for this error if set, 0 otherwise
	 */
	public int getVendorCode()
	{
		// Missing, empty or unparsable vendor codes all give 0.
		String vendorCode = getAttribute("exception.vendor_code");
		if (StringUtils.isNullOrEmpty(vendorCode))
		{
			return 0;
		}

		try
		{
			return StringUtils.parseInt(vendorCode, 0);
		}
		catch (ConfigException ex)
		{
			return 0;
		}
	}

	/**
	 * Returns the message of an error.
	 * 
	 * @return the message of the error
	 */
	public String getMessage()
	{
		return message;
	}

	/**
	 * Returns the detail message of an error.
	 * 
	 * @return the detail message of the error
	 */
	public String getDetail()
	{
		return detail;
	}

	/**
	 * Returns the value of a certain attribute of this error.
	 * 
	 * @param name name of attribute
	 * @return null if attribute not found, else, value of attribute
	 */
	public String getAttribute(String name)
	{
		String result = null;

		if (attributes.containsKey(name))
		{
			result = attributes.get(name);
		}

		return result;
	}

	/**
	 * Returns the names of the explicitly set attributes.
	 * 
	 * @return the names of the attributes currently set on this error.
	 */
	public Iterable<String> attributeNames()
	{
		// This is the live key set of the attribute map, unlike the copy returned by
		// getAttributes.
		return attributes.keySet();
	}

	/**
	 * Returns a copy of all the attributes of this errorrecord
	 * 
	 * @return the set of attributes
	 */
	public Map<String, String> getAttributes()
	{
		return new HashMap<String, String>(attributes);
	}

	/**
	 * Adds a description about this error to the stringbuilder.
	 * 
	 * @param sb stringbuilder to append to
	 * @param verbose if false, only category, code and message are added, else the
	 *            detail and the attributes too
	 */
	public void appendTo(StringBuilder sb, boolean verbose)
	{
		sb.append(getCategory().toString());
		// Code 0 is left out of the text.
		if (0 != code)
		{
			sb.append(" [").append(StringUtils.formatCode(getCode(), false)).append("]");
		}
		sb.append(" ").append(getMessage());

		if (verbose)
		{
			if (detail != null)
			{
				sb.append("\r\n").append(getDetail());
			}

			for (String attr : attributeNames())
			{
				String value = attributes.get(attr);

				// Values spanning several lines are encoded so each attribute stays on one line.
				// If encoding fails, the raw value is kept.
				if (value.contains("\r") || value.contains("\n"))
				{
					try
					{
						value = "(encoded) " + StringUtils.encode(value);
					}
					catch (DateException ignore)
					{

					}
				}

				sb.append("\r\n").append("  ");
				sb.append(attr).append(": ").append(value);
			}
		}
	}

	/**
	 * Gets a description about the error as a String.
	 * 
	 * @param verbose if false, only category, code and message are added, else the
	 *            detail and the attributes too
	 */
	public String describe(boolean verbose)
	{
		StringBuilder textSB = new StringBuilder();

		appendTo(textSB, verbose);

		return textSB.toString();
	}

	/**
	 * Constructs a builder from an external exception
	 * 
	 * @param ex external error
	 * @return the builder
	 */
	public static Builder builderFor(Throwable ex)
	{
		// The Builder constructor records builderFor's own frame. It is replaced by the
		// exception's top frame when one exists.
		String topFrame = topFrame(ex);

		Builder result = new Builder()
			.setCategory(ErrorCategory.DATA_SOURCE)
			.setCode(0)
			.setMessage(StringUtils.exceptionMessage(ex));

		if (ex instanceof ConfigException)
		{
			// Only a ConfigException adds this attribute. Code stays 0 and category DATA_SOURCE
			// for every exception.
			result.setAttribute("exception.code", ((ConfigException) ex).getErrorCode());
		}

		if (!StringUtils.isNullOrEmpty(topFrame))
		{
			result.setDetail(topFrame);
		}

		return result;
	}

	/**
	 * Implementation of the builder pattern for ErrorRecords.
	 */
	public static class Builder
	{
		private static final Object[] EMPTY_ARGS = new Object[0];
		/**
		 * Each builder fills one record, and build returns that same object, so setters called
		 * after build still change it.
		 */
		private ErrorRecord record = new ErrorRecord();
		private boolean codeSet;
		private boolean categorySet;

		public Builder()
		{
			// records the stack frame of the caller
			record.detail = currentFrame(1);
		}

		public Builder setDetail(String detail)
		{
			record.detail = detail;
			return this;
		}

		public Builder setCategory(ErrorCategory category)
		{
			categorySet = true;
			record.category = category;
			return this;
		}

		public Builder setCode(int code)
		{
			codeSet = true;
			record.code = code;
			return this;
		}

		public Builder setMessage(String message)
		{
			record.message = message;
			return this;
		}

		public Builder formatMessage(String format, Object... messageParameters)
		{
			record.message = StringUtils.format(format, true, messageParameters);
			return this;
		}

		public Builder localizeMessage(Localizer localizer, String format, Object... messageParameters)
		{
			record.message = MessageFormatter.format(localizer, format, messageParameters);
			return this;
		}

		public Builder setMessageFrom(MessageSource source, String key)
		{
			return setMessage(source.get(key));
		}

		public Builder formatMessageFrom(
			MessageSource source, String key, Object... messageParameters)
		{
			return formatMessage(source.get(key), messageParameters);
		}

		public Builder setAttribute(String name, String value)
		{
			// Null values are ignored, leaving any existing entry with this name as it was.
			if (value != null)
			{
				record.attributes.put(name, value);
			}
			return this;
		}

		public Builder setAttributeIfNotEmpty(String name, String value)
		{
			// Empty values are skipped as well as null.
			if (!StringUtils.isNullOrEmpty(value))
			{
				record.attributes.put(name, value);
			}
			return this;
		}

		public ErrorRecord build()
		{
			// The code is 0 unless set. The category follows the code unless set explicitly, and
			// code 0 gives DATA_SOURCE.
			if (!codeSet)
			{
				record.code = 0;
			}
			if (!categorySet)
			{
				if (record.code == 0)
				{
					record.category = ErrorCategory.DATA_SOURCE;
				}
				else
				{
					record.category = categoryFromCode(record.code);
				}
			}
			return record;
		}

		public ErrorRecord buildAsIs()
		{
			// Fields stay as set. Only a missing category is filled, with RSB.
			if (record.category == null)
			{
				record.category = ErrorCategory.RSB;
			}

			return record;
		}
	}
}
