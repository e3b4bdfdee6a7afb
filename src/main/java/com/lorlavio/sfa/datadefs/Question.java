/*
 * Models a survey question or a group header row. It holds a type code, a target kind, numeric and
 * length limits, an answer as text or integer, selectable options and per-row UI state such as the
 * error flag and an Android adapter. Several constructors cover different loading paths. Those
 * that take a group id and name pass them to BasicEntity, so the inherited name becomes the group
 * name. Because QUESTION_TYPE_HEADER is 0, any constructor that does not set type leaves the
 * object as a header.
 */
package com.lorlavio.sfa.datadefs;

import android.widget.ArrayAdapter;

public class Question extends BasicEntity {
	public int id_group;
	public String name_group;
	public String answerText;
	public int answerInt;
	
	/**
	 * Holds one of the QUESTION_TYPE_ codes. No constant uses 5.
	 */
	public byte type;
	/**
	 * Holds one of the QUESTION_FOR_ codes.
	 */
	public byte question_for;
	public int id_client;
	public long min;
	public long max;
	public int min_length;
	public int max_length;
	public String default_value;
	public boolean marked;
	public boolean required;
	public boolean copy_answer;
	public QuestionOption[] values;
    public int currentlySelectedValueIndex;
	public int id_report;
	public boolean error;
	public String ean;
	public Integer special_type;

    /**
     * Null when no parent question or answer is set. These stay Integer so that absence differs
     * from 0.
     */
    public Integer id_question_top = null;
    public Integer id_answer_top = null;

    /**
     * UI adapter for the options list, kept on the model object itself and set by no constructor
     * here.
     */
    public ArrayAdapter<QuestionOption> optionsAdapter;
	
	public static final byte QUESTION_FOR_PRODUCT = 1;
	public static final byte QUESTION_FOR_GRATIS  = 2;
	public static final byte QUESTION_FOR_POS  = 3;
	public static final byte QUESTION_FOR_QUESTIONNAIRE  = 4;
	public static final byte QUESTION_FOR_LOCALIZATION = 5;

	public static final byte QUESTION_TYPE_HEADER = 0;
	public static final byte QUESTION_TYPE_RADIOBUTTON_Y_N = 1;
	public static final byte QUESTION_TYPE_TEXT = 2;
	public static final byte QUESTION_TYPE_NUMERIC_INCR_DECR = 3;
	public static final byte QUESTION_TYPE_SPINNER_SEL_LIST = 4;
	public static final byte QUESTION_TYPE_TEXT_LONG = 6;
	public static final byte QUESTION_TYPE_NUMERIC_LONG = 7;
	public static final byte QUESTION_TYPE_DATE = 8;
	public static final byte QUESTION_TYPE_TIME = 9;
	public static final byte QUESTION_TYPE_PHOTO = 10;


	/**
	 * Negative ids for built-in questions, so they cannot collide with ids loaded from data, which
	 * this code assumes are non-negative.
	 */
	public static final int ID_QUESTION_PROD_AVAIL = -3;
	public static final int ID_QUESTION_PROD_QTY = -4;
	public static final int ID_QUESTION_GRATIS_QTY = -5;
	public static final int ID_QUESTION_POS_QTY = -6;

	/**
	 * Encoded answer values for yes/no questions.
	 */
	public static final byte YES = 1;
	public static final byte NO = 2;
	
	public boolean read_only;

	/**
	 * Builds a header row from a group id and name, then overwrites id with the question id. max
	 * arrives as an int and widens to long, and min stays 0.
	 */
	public Question(int id, int id_group, String name_group, int answerInt, int max) {
		super(id_group, name_group, true);
		this.id = id;
		this.id_group = id_group;
		this.name_group = name_group;
		this.answerInt = answerInt;
		this.max = max;
		type = QUESTION_TYPE_HEADER;
	}

	/**
	 * Same header form, but it also stores a text answer and an EAN and leaves max at 0.
	 */
	public Question(int id, int id_group, String name_group, int answerInt, String answerText, String ean) {
		super(id_group, name_group, true);
		this.id = id;
		this.id_group = id_group;
		this.name_group = name_group;
		this.answerInt = answerInt;
		this.answerText = answerText;
		type = QUESTION_TYPE_HEADER;
		this.ean = ean;
	}

	/**
	 * Sets no group, so id_group stays 0 and question_for stays 0.
	 */
	public Question(int id, String name, byte type, long min, long max, int min_length, int max_length,
			boolean marked, boolean required, String answerText) {
		super(id, name, true);
		this.type = type;
		this.min = min;
		this.max = max;
		this.min_length = min_length;
		this.max_length = max_length;
		this.marked = marked;
		this.required = required;
		this.answerText = answerText;
	}
	
	/**
	 * Same as the previous constructor, with a group id added.
	 */
	public Question(int id, String name, byte type, long min, long max, int min_length, int max_length,
			boolean marked, boolean required, String answerText, int id_group) {
		super(id, name, true);
		this.type = type;
		this.min = min;
		this.max = max;
		this.min_length = min_length;
		this.max_length = max_length;
		this.marked = marked;
		this.required = required;
		this.id_group = id_group;
		this.answerText = answerText;
	}

	/**
	 * Integer-answer variant. answerText stays null.
	 */
	public Question(int id, String name, byte type, long min, long max, int min_length, int max_length,
			boolean marked, boolean required, int answerInt) {
		super(id, name, true);
		this.type = type;
		this.min = min;
		this.max = max;
		this.min_length = min_length;
		this.max_length = max_length;
		this.marked = marked;
		this.required = required;
		this.answerInt = answerInt;
	}
	
	public Question(int id, String name, byte type, long min, long max, int min_length, int max_length,
			boolean marked, boolean required, int answerInt, int id_group) {
		super(id, name, true);
		this.type = type;
		this.min = min;
		this.max = max;
		this.min_length = min_length;
		this.max_length = max_length;
		this.marked = marked;
		this.required = required;
		this.id_group = id_group;
		this.answerInt = answerInt;
	}
	
	/**
	 * The only constructor using the two-argument BasicEntity form. type stays 0, so this object
	 * reads as a header.
	 */
	public Question(int id, String name, int id_group, int answerInt, String answerText) {
		super(id, name);
		this.id_group = id_group;
		this.answerInt = answerInt;
		this.answerText = answerText;
	}
	
	/**
	 * Header without a question id: id is left as set from id_group by BasicEntity, and answerInt
	 * stays 0.
	 */
	public Question(int id_group, String name_group, String ean) {
		super(id_group, name_group, true);
		this.id_group = id_group;
		this.name_group = name_group;
		type = QUESTION_TYPE_HEADER;
		this.ean = ean;
	}

	/**
	 * The only constructor that takes the active flag, question_for, the client, a default value,
	 * copy_answer and the option list. The answer fields stay empty.
	 */
	public Question(int id, String name, byte type, byte question_for, int id_client, long min,
			long max, int min_length, int max_length, String default_value,
			boolean marked, boolean required, boolean copy_answer, int id_group,
			String name_group, QuestionOption[] values, boolean active) {
		super(id, name, active);
		this.type = type;
		this.question_for = question_for;
		this.id_client = id_client;
		this.min = min;
		this.max = max;
		this.min_length = min_length;
		this.max_length = max_length;
		this.default_value = default_value;
		this.marked = marked;
		this.required = required;
		this.copy_answer = copy_answer;
		this.id_group = id_group;
		this.name_group = name_group;
		this.values = values;
	}
}
