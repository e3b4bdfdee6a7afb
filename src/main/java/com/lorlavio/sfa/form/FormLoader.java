/*
 * Builds the Form objects for one visit from database cursors: questionnaire groups, localization
 * questions, product, gratis and POS item groups, and the questions for a closed localization. The
 * constructor fixes the project, the localization and the report's need_update value.
 * loadFormFromDb picks a loader by form type and then refills photo answers from stored photos.
 * Most loaders fetch rows tied to idReport when needUpdate is 1, and rows tied to report 0 when it
 * is 0. Each loader turns question rows into typed Question objects through createQuestions.
 */
package com.lorlavio.sfa.form;

import android.database.Cursor;

import static com.lorlavio.sfa.datadefs.Question.ID_QUESTION_GRATIS_QTY;
import static com.lorlavio.sfa.datadefs.Question.ID_QUESTION_POS_QTY;
import static com.lorlavio.sfa.datadefs.Question.ID_QUESTION_PROD_QTY;
import static com.lorlavio.sfa.datadefs.Question.NO;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_DATE;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_NUMERIC_INCR_DECR;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_NUMERIC_LONG;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_PHOTO;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_RADIOBUTTON_Y_N;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_SPINNER_SEL_LIST;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_TEXT;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_TEXT_LONG;
import static com.lorlavio.sfa.datadefs.Question.QUESTION_TYPE_TIME;
import static com.lorlavio.sfa.datadefs.Question.YES;

import com.lorlavio.sfa.App;
import com.lorlavio.sfa.data.DBAdapter;
import com.lorlavio.sfa.datadefs.Localization;
import com.lorlavio.sfa.datadefs.Project;
import com.lorlavio.sfa.datadefs.VisitReport;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.AnswerDictionary;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

public class FormLoader {
	/**
	 * Report the form belongs to; copied onto questions through setId_report and passed to
	 * report-specific queries.
	 */
	protected int idReport;
	protected int idProject;
	protected int idLocalization;
	protected boolean readOnly;
	/**
	 * Copied from the report's need_update in the constructor and left at 0 when no report is
	 * found. Loaders test it with == 1, == 0 and > 0, so a value such as 2 takes the report-0 path
	 * in most loaders.
	 */
	protected int needUpdate;
	protected Project project;
	protected Localization localization;
	/**
	 * Shared database adapter taken from the application instance when the loader is created;
	 * every query below goes through it.
	 */
	protected DBAdapter db = App.getInstance().getDb();
	
	/**
	 * Resolves the project and localization once, so the loaders can read project.options and
	 * localization fields without looking them up again.
	 */
	public FormLoader(int idProject, int idLocalization,
			boolean readOnly, int idReport) {
		this.idReport = idReport;
		this.idProject = idProject;
		this.idLocalization = idLocalization;
		this.readOnly = readOnly;
		project = App.getProject(idProject);
		// An idProject of -1 is allowed to leave project null; any other id with no matching
		// project aborts construction.
		if (project == null && idProject != -1) {
			throw new RuntimeException("project == null");
		}
		localization = db.getLocalization(idProject, idLocalization);
		// Reads need_update only when a visit report exists for this project, localization and
		// report id; otherwise needUpdate keeps its default 0.
		VisitReport report = db.getVisitReport(idProject, idLocalization, this.idReport);
		if (report != null) {
			needUpdate = report.need_update;
		}		
	}
		
	/**
	 * The FormFragment.DATA_* form types choose the loader shown below. Any other value throws a
	 * RuntimeException before photo answers are touched.
	 */
	public Form loadFormFromDb(int form_type) throws NoDataException {
		Form form = null;
		switch (form_type) {
		case FormFragment.DATA_QUESTIONAIRE:
			form = loadQuestionaireFromDb();
			break;
		case FormFragment.DATA_LOCALIZATION:
			form = loadLocalizationQuestionsFromDb();
			break;
		case FormFragment.DATA_PRODUCTS:
			form = loadProductsFromDb();
			break;
		case FormFragment.DATA_GRATIS:
			form = loadGratisFromDb();
			break;
		case FormFragment.DATA_POS:
			form = loadPosFromDb();
			break;
		case FormFragment.DATA_CLOSED_LOCALIZATION:
			form = loadClosedLocQuestionsFromDb();
			break;
		default:
			throw new RuntimeException("incorrect form data type");
		}
		// Runs after whichever loader was chosen, so the photo answers in the returned form come
		// from the photo table and not from the question rows.
		reloadPhotoQuestionsFromDb(form, form_type);
		return form;
	}
	
	/**
	 * Builds one Group per question group of category 4 and skips groups that end up with no
	 * questions. Throws NoDataException only when the group query itself returns no rows; a form
	 * whose groups are all skipped is returned empty.
	 */
	protected Form loadQuestionaireFromDb() throws NoDataException {
		Form form = new Form();
		// The report id is passed only when needUpdate is positive; otherwise null goes to the
		// group query.
		Cursor cursor = db.getQuestionsGroups(project, localization, (byte)4, this.needUpdate>0?this.idReport:null);
        int idGroupColumnIndex = cursor.getColumnIndex("id_group");
        int groupNameColumnIndex = cursor.getColumnIndex("name_group");
        int groupQuestionNumberColumnIndex = cursor.getColumnIndex("number");		
		// Closes the cursor before throwing, because the normal close at the end is never reached
		// on this path.
		if (!cursor.moveToFirst()) {
			cursor.close();
			throw new NoDataException();
		} else {
			do {
	        	int id_group = cursor.getInt(idGroupColumnIndex);
	        	String group_name = cursor.getString(groupNameColumnIndex);
	        	int number = cursor.getInt(groupQuestionNumberColumnIndex);
	        	// Groups whose number column is 0 or less are not built at all.
	        	if (number > 0) {
	        		Group group = new Group(group_name);
		        	// Merge path: the order and membership come from the initial question list,
		        	// and each entry is swapped for the answered copy with the same id. For
		        	// example, initial ids 10, 11, 12 and answered id 11 give the group initial
		        	// 10, answered 11 and initial 12. An answered question whose id is not in the
		        	// initial list is dropped.
		        	if (needUpdate == 1) {
				        Cursor qcursor = db.getGeneralQuestionsWithAnswers(project.id, localization.id, id_group, idReport);
				        List<Question> allQuestions = createQuestions(qcursor, true);
				        qcursor.close();
				        qcursor = db.getQuestionsWithInitialAnswersGroup(project, localization, id_group, (byte)4, idReport);
				        List<Question> notAnsweredQuestions = createQuestions(qcursor, false);
				        qcursor.close();
				        // When both lists are empty the group is not added; an empty
				        // notAnsweredQuestions list also adds the group with no questions.
				        if (allQuestions.size() != 0 || notAnsweredQuestions.size() != 0) {
				        	for (Question q:notAnsweredQuestions) {
				        		Question question = null;
				        		for (Question candidate:allQuestions) {
				        			if (candidate.getId()==q.getId()){
				        				question = candidate;
				        				break;
				        			}
				        		}
				        		if (question == null) {
				        			question = q;
				        		}
				        		question.setId_report(idReport);
				        		group.addQuestion(question);
				        	}
				        	form.addGroup(group);
				        }
		        	} else {
				        // 1. get questions with saved answers
				        Cursor qcursor = db.getGeneralQuestionsWithAnswers(project.id, localization.id, id_group, 0);
				        int no_count = qcursor.getCount();
				        // Recorded before any fallback; when false, createQuestions replaces the
				        // initial rows' answers with their defaults unless copy_answer is set.
				        boolean thereAreAnswers = no_count > 0;
				        // 2. if there are none - get initial questions 
				        if (no_count <= 0) {
				        	qcursor.close();
				            qcursor = db.getQuestionsWithInitialAnswersGroup(project, localization, id_group, (byte)4, 0);
				            no_count = qcursor.getCount();
				            
				        }        
				        // 3. if there is no even one initial question - ignore this group
				        if (no_count <= 0) {
				            qcursor.close();
				            // In a do-while, continue jumps to the moveToNext condition, so the
				            // group is skipped and the loop goes on.
				            continue;
				        }
				        List<Question> questions = createQuestions(qcursor, thereAreAnswers);
				        qcursor.close();
				        
				        for (Question question:questions) {
				            question.setId_report(idReport);
				        	group.addQuestion(question);
				        }
				        form.addGroup(group);		        
		        	}
	        	}
	        } while (cursor.moveToNext());
		}
		cursor.close();
        return form;
	}
	
	/**
	 * Builds a flat form of localization questions (category 5) with no groups, and throws
	 * NoDataException when neither saved nor initial questions exist.
	 */
	protected Form loadLocalizationQuestionsFromDb() throws NoDataException {
		Form form = new Form();
		// 1. get questions with saved answers
        Cursor qcursor = db.getLocalizationQuestionsWithAnswers(idProject, idLocalization, false);
        
        int no_count = qcursor.getCount();
        boolean thereAreAnswers = no_count > 0;
        // 2. if there are none - get initial questions 
        if (no_count <= 0) {
        	qcursor.close();
            // The idReport query is opened first and replaced by the report-0 query when
            // needUpdate is 0. With any other value the report-specific rows are kept.
            qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)5, idReport);
            if (needUpdate == 0) {
            	qcursor.close();
            	qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)5, 0);
            }
            no_count = qcursor.getCount();
            
        }        
        // 3. if there is no even one initial question - there is no data
        if (no_count <= 0) {
            qcursor.close();
            throw new NoDataException();
        }
        List<Question> questions = createQuestions(qcursor, thereAreAnswers);
        qcursor.close();
        for (Question question:questions) {
        	// Unlike the other loaders, these questions are not stamped with setId_report.
        	form.addQuestion(question);
        }
        return form;
	}
	
	/**
	 * Builds one ItemGroup per available product. The product quantity question becomes the
	 * group's header question, and the other questions are listed under it.
	 */
	protected Form loadProductsFromDb() throws NoDataException {
		Form form = new Form();
		Cursor cursor;
		// The network filter is applied only for a network project whose localization has a
		// non-zero id_network. The project id here comes from App.getSelectedProjectId(), not from
		// idProject.
		if (project.options.networkProject && localization.id_network!=0)
        	cursor = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, localization.id_network, null, idReport);
        else
        	cursor = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, null, null, idReport);
		// The product list for idReport is replaced by the report-0 list when needUpdate is 0, in
		// the same way as the other item loaders.
		if (needUpdate == 0) {
			cursor.close();
			if (project.options.networkProject && localization.id_network!=0)
	        	cursor = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, localization.id_network, null, 0);
	        else
	        	cursor = db.getProductsAvailQty(App.getSelectedProjectId(), localization.id, null, null, 0);
		}
        // Closes the cursor and throws when there are no products, so callers get NoDataException
        // rather than an empty form.
        if (cursor.getCount() <= 0) {
        	cursor.close();
        	throw new NoDataException();
        }
        int idColumnIndex = cursor.getColumnIndex("_id");
        int nameColumnIndex = cursor.getColumnIndex("name");
        int eanColumnIndex = cursor.getColumnIndex("ean");
        int isMarkedColumnIndex = cursor.getColumnIndex("is_marked");
        int trademarkColumnIndex = cursor.getColumnIndex("trademark");
        int categoryColumnIndex = cursor.getColumnIndex("category");
        if (cursor.moveToFirst()) {
        	do {
        		int id_product = cursor.getInt(idColumnIndex);
        		String name = cursor.getString(nameColumnIndex);
        		String ean = cursor.getString(eanColumnIndex);
        		// is_marked is treated as a flag: any positive integer marks the item.
        		boolean isMarked = cursor.getInt(isMarkedColumnIndex) > 0;
        		String trademark = cursor.getString(trademarkColumnIndex);
        		String category = cursor.getString(categoryColumnIndex);
        		ItemGroup itemGroup = new ItemGroup(id_product, name);
        		itemGroup.setEan(ean);
        		itemGroup.setMarked(isMarked);
        		itemGroup.setNameHtml(prepareBodyHtml(name, ean));
        		itemGroup.setTrademark(trademark);
        		itemGroup.setCategory(category);
        		// When products have no questions, each product is added as an ItemGroup without
        		// questions.
        		if (project.options.products.hasQuestions) {
            		boolean headerQuestion = false;
            		// Same merge as in the questionnaire, with category 1 as the initial question
            		// set. The initial query does not depend on the product, so every product gets
            		// the same initial questions merged with its own answers.
            		if (needUpdate == 1) {
						Cursor qcursor = db.getProductQuestionsWithAnswers(idProject, idLocalization, id_product, idReport);
						List<Question> allQuestions = createQuestions(qcursor, true);
						qcursor.close();
						qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)1, idReport);
						List<Question> notAnsweredQuestions = createQuestions(qcursor, false);
						qcursor.close();
						if (allQuestions.size() != 0 || notAnsweredQuestions.size() != 0) {
							for (Question q:notAnsweredQuestions) {
			            		Question question = null;
			            		for (Question candidate:allQuestions) {
			            			if (candidate.getId()==q.getId()){
			            				question = candidate;
			            				break;
			            			}
			            		}
			            		if (question == null) {
			            			question = q;
			            		}
			            		question.setId_report(idReport);
	            				// Only the first ID_QUESTION_PROD_QTY question becomes the header. A later
	            				// one with the same id is added as an ordinary question.
	            				if (headerQuestion == false && question.getId() == ID_QUESTION_PROD_QTY) {
	            					itemGroup.setHeaderQuestion(question);
	            					headerQuestion = true;
	            				} else
	            					itemGroup.addQuestion(question);
	            			}
						} else {
							// A product with neither answered nor initial questions is left out of
							// the form, because continue skips addItemGroup.
							continue;
						}
						
					} else {
						// 1. get questions with saved answers
	            		Cursor qcursor = db.getProductQuestionsWithAnswers(idProject, idLocalization, id_product, 0);
	                    int no_count = qcursor.getCount();
	                    boolean thereAreAnswers = no_count > 0;
	                    // 2. if there are none - get initial questions 
	                    if (no_count <= 0 ) {
	                    	qcursor.close();
	                        qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)1, 0);
	                        no_count = qcursor.getCount();
	                    }
	                    // 3. if there is no even one initial question - ignore this item and continue
	                    if (no_count <= 0 ) {
	                        qcursor.close();
	                        // The product is skipped here as well, so it never reaches
	                        // form.addItemGroup.
	                        continue;
	                    } else {
		                    List<Question> questions = createQuestions(qcursor, thereAreAnswers);
		                    for (Question question:questions) {
		            			question.setId_report(idReport);
		                        if (headerQuestion == false && question.getId() == ID_QUESTION_PROD_QTY) {
		                            itemGroup.setHeaderQuestion(question);
		                            headerQuestion = true;
		                        } else
		                            itemGroup.addQuestion(question);
		                    }
			                qcursor.close();
	                    }
					}	        			
        			
        		}
        		form.addItemGroup(itemGroup);
        	} while (cursor.moveToNext());
        }
		cursor.close();
		return form;
	}
	
	/**
	 * Wraps the name in bold and appends " | ean" only when ean is not blank. For example, "Tea"
	 * with "590" gives "<b>Tea</b> | 590", and "Tea" with null or "  " gives "<b>Tea</b>".
	 */
	protected String prepareBodyHtml(String name, String ean) {
		String result = "<b>"+name+"</b>";
		if (ean!=null && !ean.trim().equals("")) {
			result += " | " + ean;
		}
		return result;
	}
	
	/**
	 * Builds one ItemGroup per gratis item with category 2 questions. The gratis quantity question
	 * is the header, and its upper bound depends on the available gratis stock.
	 */
	protected Form loadGratisFromDb() throws NoDataException {
		Form form = new Form();
		Cursor cursor = db.getGratisList(project, localization, idReport);
		if (needUpdate == 0) {
		   cursor.close();
		   cursor = db.getGratisList(project, localization, 0);
		}
        if (cursor.getCount() <= 0) {
        	cursor.close();
        	throw new NoDataException();
        }
        int idColumnIndex = cursor.getColumnIndex("_id");
        int nameColumnIndex = cursor.getColumnIndex("name");
        if (cursor.moveToFirst()) {
        	do {
        		int id_product = cursor.getInt(idColumnIndex);
        		String name = cursor.getString(nameColumnIndex);
        		ItemGroup itemGroup = new ItemGroup(id_product, name);
        		// Gratis names are shown without an EAN.
        		itemGroup.setNameHtml(prepareBodyHtml(name, null));
        		if (project.options.gratis.hasQuestions) {
            		boolean headerQuestion = false;
            		if (needUpdate == 1) {
						Cursor qcursor = db.getGratisQuestionsWithAnswers(idProject, idLocalization, id_product, idReport);
						List<Question> allQuestions = createQuestions(qcursor, true);
						qcursor.close();
						qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)2, idReport);
						List<Question> notAnsweredQuestions = createQuestions(qcursor, false);
						qcursor.close();
						if (allQuestions.size() != 0 || notAnsweredQuestions.size() != 0) {
							for (Question q:notAnsweredQuestions) {
			            		Question question = null;
			            		for (Question candidate:allQuestions) {
			            			if (candidate.getId()==q.getId()){
			            				question = candidate;
			            				break;
			            			}
			            		}
			            		if (question == null) {
			            			question = q;
			            		}
			            		question.setId_report(idReport);
		                    	// The cast assumes question ID_QUESTION_GRATIS_QTY is always built as a
		                    	// QuestionInteger. The upper bound adds this question's current
		                    	// answer back to the available quantity, so the amount already
		                    	// entered stays selectable. For example, an answer of 3 with 5
		                    	// available gives a max of 8. An answer of 2 with -4 available
		                    	// gives -2, which is clamped to 0.
		                    	if (question.getId() == ID_QUESTION_GRATIS_QTY) {
		                    		QuestionInteger integerQuestion = ((QuestionInteger)question);
		                    		Integer answer = integerQuestion.getAnswer();
		                    		int intAnswer = answer != null?answer.intValue():0;
		                    		int calculatedMax = intAnswer + db.getGratisAvailableQty(idProject, id_product);
		                    		if (calculatedMax < 0) calculatedMax = 0;
		                    		integerQuestion.setConstraints(0, calculatedMax);
		                    		// A bound of 0 leaves nothing to choose, so the quantity
		                    		// question is also made read-only.
		                    		if (calculatedMax == 0) {
		                    			integerQuestion.setReadOnly(true);
		                    		}
		                    	}
			            		// Only the first ID_QUESTION_GRATIS_QTY question becomes the header.
			            		if (headerQuestion == false && question.getId() == ID_QUESTION_GRATIS_QTY) {
			            			itemGroup.setHeaderQuestion(question);
			            			headerQuestion = true;
			            		} else
			            			itemGroup.addQuestion(question);
			            	}
						} else {
							continue;
						}
						
					} else {
					    // 1. get questions with saved answers
		        		Cursor qcursor = db.getGratisQuestionsWithAnswers(idProject, idLocalization, id_product, 0);
		                int no_count = qcursor.getCount();
		                boolean thereAreAnswers = no_count > 0;
		                // 2. if there are none - get initial questions
		                if (no_count <= 0 ) {
		                    qcursor.close();

		                    qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)2, 0);
		                    no_count = qcursor.getCount();
		                }
		                // 3. if there is no even one initial question - ignore this item and continue
		                if (no_count <= 0 ) {
		                    qcursor.close();
		                    continue;
		                } else {
		                    List<Question> questions = createQuestions(qcursor, thereAreAnswers);
		                    for (Question question:questions) {
		            		    question.setId_report(idReport);
		                    	// Same bound as in the merge path. When thereAreAnswers is false,
		                    	// the answer added to the stock is the row's default value unless
		                    	// copy_answer is set.
		                    	if (question.getId() == ID_QUESTION_GRATIS_QTY) {
		                    		QuestionInteger integerQuestion = ((QuestionInteger)question);
		                    		Integer answer = integerQuestion.getAnswer();
		                    		int intAnswer = answer != null?answer.intValue():0;
		                    		int calculatedMax = intAnswer + db.getGratisAvailableQty(idProject, id_product);
		                    		if (calculatedMax < 0) calculatedMax = 0;
		                    		integerQuestion.setConstraints(0, calculatedMax);
		                    		if (calculatedMax == 0) {
		                    			integerQuestion.setReadOnly(true);
		                    		}
		                    	}
		            			if (headerQuestion == false && question.getId() == ID_QUESTION_GRATIS_QTY) {
		                            itemGroup.setHeaderQuestion(question);
		                            headerQuestion = true;
		                    	} else
		                            itemGroup.addQuestion(question);
		                    }
		                    qcursor.close();
		                }
					}
        		}
        		form.addItemGroup(itemGroup);
        	} while (cursor.moveToNext());
        }
		cursor.close();
		return form;		
	}
	
	/**
	 * Builds one ItemGroup per POS item with category 3 questions. The POS quantity question is
	 * the header, with an upper bound of its answer plus the available POS stock.
	 */
	protected Form loadPosFromDb() throws NoDataException {
		Form form = new Form();
		Cursor cursor = db.getPosList(project, localization, idReport);
		if (needUpdate == 0) {
		   cursor.close();
		   cursor = db.getPosList(project, localization, 0);
		}
        if (cursor.getCount() <= 0) {
        	cursor.close();
        	throw new NoDataException();
        }
        int idColumnIndex = cursor.getColumnIndex("_id");
        int nameColumnIndex = cursor.getColumnIndex("name");
        if (cursor.moveToFirst()) {
        	do {
        		// Holds the POS item id despite the variable name; it is passed to the POS
        		// question and stock queries.
        		int id_product = cursor.getInt(idColumnIndex);
        		String name = cursor.getString(nameColumnIndex);
        		ItemGroup itemGroup = new ItemGroup(id_product, name);
        		itemGroup.setNameHtml(prepareBodyHtml(name, null));
        		if (project.options.pos.hasQuestions) {
            		boolean headerQuestion = false;
            		if (needUpdate == 1) {
						Cursor qcursor = db.getPosQuestionsWithAnswers(idProject, idLocalization, id_product, idReport);
						List<Question> allQuestions = createQuestions(qcursor, true);
						qcursor.close();
						qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)3, idReport);
						List<Question> notAnsweredQuestions = createQuestions(qcursor, false);
						qcursor.close();
						if (allQuestions.size() != 0 || notAnsweredQuestions.size() != 0) {
							for (Question q:notAnsweredQuestions) {
			            		Question question = null;
			            		for (Question candidate:allQuestions) {
			            			if (candidate.getId()==q.getId()) {
			            				question = candidate;
			            				break;
			            			}
			            		}
			            		if (question == null) {
			            			question = q;
			            		}
			            		question.setId_report(idReport);
		                    	// The cast assumes question ID_QUESTION_POS_QTY is always a QuestionInteger. The
		                    	// max is its current answer plus the available POS quantity, never
		                    	// below 0.
		                    	if (question.getId() == ID_QUESTION_POS_QTY) {
		                    		QuestionInteger integerQuestion = ((QuestionInteger)question);
		                    		Integer answer = integerQuestion.getAnswer();
		                    		int intAnswer = answer != null?answer.intValue():0;
		                    		int calculatedMax = intAnswer + db.getPosAvailableQty(idProject, id_product);
		                    		if (calculatedMax < 0) calculatedMax = 0;
		                    		integerQuestion.setConstraints(0, calculatedMax);
		                    		// As for gratis, a bound of 0 also makes the question
		                    		// read-only.
		                    		if (calculatedMax == 0) {
		                    			integerQuestion.setReadOnly(true);
		                    		}
		                    	}
			            		// Only the first ID_QUESTION_POS_QTY question becomes the header.
			            		if (headerQuestion == false && question.getId() == ID_QUESTION_POS_QTY) {
			            			itemGroup.setHeaderQuestion(question);
			            			headerQuestion = true;
			            		} else
			            			itemGroup.addQuestion(question);
			            	}
						} else {
							continue;
						}
						
					} else {
		            	// Saved answers for this POS item from report 0; step 1 of the same
		            	// fallback used by the other loaders.
		            	Cursor qcursor = db.getPosQuestionsWithAnswers(idProject, idLocalization, id_product, 0);
	                    int no_count = qcursor.getCount();
	                    boolean thereAreAnswers = no_count > 0;
	                    // 2. if there are none - get initial questions 
	                    if (no_count <= 0) {
	                    	qcursor.close();
	                    	qcursor = db.getQuestionsWithInitialAnswers(project, localization, (byte)3, 0);
	                        no_count = qcursor.getCount();
	                    }
	                    // 3. if there is no even one initial question - ignore this item and continue
	                    if (no_count <= 0) {
	                    	qcursor.close();
	                    	continue;
	                    } else {
		                    List<Question> questions = createQuestions(qcursor, thereAreAnswers);
		                    for (Question question:questions) {
		            		    question.setId_report(idReport);
		                    	// Same bound as in the merge path. For example, a stored answer of
		                    	// 1 with 2 available gives a max of 3.
		                    	if (question.getId() == ID_QUESTION_POS_QTY) {
		                    		QuestionInteger integerQuestion = ((QuestionInteger)question);
		                    		Integer answer = integerQuestion.getAnswer();
		                    		int intAnswer = answer != null?answer.intValue():0;
		                    		int calculatedMax = intAnswer + db.getPosAvailableQty(idProject, id_product);
		                    		if (calculatedMax < 0) calculatedMax = 0;
		                    		integerQuestion.setConstraints(0, calculatedMax);
		                    		if (calculatedMax == 0) {
		                    			integerQuestion.setReadOnly(true);
		                    		}
		                    	}
		            			if (headerQuestion == false && question.getId() == ID_QUESTION_POS_QTY) {
		                            itemGroup.setHeaderQuestion(question);
		                            headerQuestion = true;
		                    	} else
		                            itemGroup.addQuestion(question);
		                    }
		                    qcursor.close();
	                    }
					}
        		}
        		form.addItemGroup(itemGroup);
        	} while (cursor.moveToNext());
        }
		cursor.close();
		return form;		
	}
	
	/**
	 * Returns the closed-localization questions as a flat form and never throws NoDataException;
	 * an empty cursor yields an empty form.
	 */
	protected Form loadClosedLocQuestionsFromDb() throws NoDataException {
		Form form = new Form();
        Cursor cursor = db.getClosedShopQuestions(idProject, idLocalization);
        // Supplies the id of the closed-shop question and whether saved answers exist, which
        // createQuestions uses to choose between answers and defaults.
        DBAdapter.ClosedShopQuestionInfo closedShopQuestionInfo = db.getClosedShopQuestionId(idProject, idLocalization);
        List<Question> questions = createQuestions(cursor, closedShopQuestionInfo.thereAreAnswers);
        cursor.close();
        for (Question em:questions) {
			// The matching question is cast to QuestionBoolean. If it has no answer it gets false,
			// so it never starts unset.
			if (em.getId()==closedShopQuestionInfo.idClosedShopQuestion) {
				QuestionBoolean q = (QuestionBoolean)em;
				if (q.getAnswer() == null) q.setAnswer(Boolean.FALSE);
			}
        	form.addQuestion(em);
        }
        
        return form;
	}
	
	/**
	 * Public, so it can be run again on a loaded form to refresh photo answers. The collection
	 * name comes from the question id, its item id and the form type, so photos of one product do
	 * not mix with another's.
	 */
	public void reloadPhotoQuestionsFromDb(Form form, int formType) {
		List<Element> els = form.getFlattenedElements(null);
		for (Element el:els) {
			// Only elements whose getType() is 1 are cast to Question; the others are skipped.
			if (el.getType() != 1) continue;
			Question q = (Question)el;
			if (q.getQuestionType() != Question.QUESTION_PHOTO) continue;
			QuestionPhoto qp = (QuestionPhoto)q;
			// Replaces any answer set by createQuestions with the ids of the photos stored for
			// this report and collection.
			qp.setAnswer(loadPhotosFromDb(
					QuestionPhotoHelper.generateCollectionName(qp.getId(), qp.getItemId(), formType)));
		}
	}

	/**
	 * Turns each cursor row into a typed Question in cursor order. It chooses between saved
	 * answers and defaults, applies the row's constraints, and ORs the row's read_only flag with
	 * the loader's readOnly. Column indexes are looked up once, before the loop.
	 */
	protected List<Question> createQuestions(Cursor qcursor, boolean thereAreAnswers) {
		List<Question> result = new ArrayList<Question>();
		int nameColumnIndex = qcursor.getColumnIndex("name");
		int idColumnIndex = qcursor.getColumnIndex("_id");
        int typeColumnIndex = qcursor.getColumnIndex("type");
        int answerTextColumnIndex = qcursor.getColumnIndex("answer_text");
        int answerNumColumnIndex = qcursor.getColumnIndex("answer_num");
        int topQuestionColumnIndex = qcursor.getColumnIndex("top_question_id");
        int topAnswerColumnIndex = qcursor.getColumnIndex("top_answer_id");
        int minColumnIndex = qcursor.getColumnIndex("min");
        int maxColumnIndex = qcursor.getColumnIndex("max");
        int minLengthColumnIndex = qcursor.getColumnIndex("min_length");
        int maxLengthColumnIndex = qcursor.getColumnIndex("max_length");
        int defaultValueNumColumnIndex = qcursor.getColumnIndex("default_value_num");
        int defaultValueTextColumnIndex = qcursor.getColumnIndex("default_value_text");
        int markedColumnIndex = qcursor.getColumnIndex("marked");
        int requiredColumnIndex = qcursor.getColumnIndex("required");
        int copyAnswerColumnIndex = qcursor.getColumnIndex("copy_answer");
        int readOnlyColumnIndex = qcursor.getColumnIndex("read_only");
    	// An empty cursor returns an empty list.
    	if (qcursor.moveToFirst()) {
    		do {
    	    	String name = qcursor.getString(nameColumnIndex);
	    		int id = qcursor.getInt(idColumnIndex);
	    		// The type is read as a short and narrowed to byte before it is compared with the
	    		// QUESTION_TYPE_* constants.
	    		byte type = (byte)qcursor.getShort(typeColumnIndex);
	    		// Null checks keep a missing parent question or answer as null rather than a
	    		// number.
	    		Integer topQuestion = null;
	    		if (!qcursor.isNull(topQuestionColumnIndex))
	    			topQuestion = qcursor.getInt(topQuestionColumnIndex);
	    		Integer topAnswer = null;
	    		if (!qcursor.isNull(topAnswerColumnIndex))
	    			topAnswer = qcursor.getInt(topAnswerColumnIndex);
	    		int minLength = qcursor.getInt(minLengthColumnIndex);
	    		int maxLength = qcursor.getInt(maxLengthColumnIndex);
	    		boolean marked = qcursor.getShort(markedColumnIndex) > 0;
	    		boolean required = qcursor.getShort(requiredColumnIndex) > 0;
	    		boolean copy_answer = qcursor.getShort(copyAnswerColumnIndex) > 0;
	    		boolean reallyReadOnly = qcursor.getShort(readOnlyColumnIndex) > 0;
	    		int min = qcursor.getInt(minColumnIndex);
	    		int max = qcursor.getInt(maxColumnIndex);
	    		String answer_text = qcursor.getString(answerTextColumnIndex);
	    		String default_value_text = qcursor.getString(defaultValueTextColumnIndex);
	    		Integer answer_num = null;
	    		if (!qcursor.isNull(answerNumColumnIndex))
	    			answer_num = qcursor.getInt(answerNumColumnIndex);
	    		int default_value_num = qcursor.getInt(defaultValueNumColumnIndex);
	    		
		    	Question question = null;

		    	// With no saved answers and copy_answer off, the defaults replace both answer
		    	// columns. For example, default_value_num 5 replaces a stored answer_num of 2.
		    	// With copy_answer on, the row's answers are kept.
		    	if (!thereAreAnswers && !copy_answer) {
		    		answer_num = default_value_num;
		    		answer_text = default_value_text;
		    	}
		    	
		    	// A minLength or maxLength of 0 or less means no limit on that side.
		    	if (type == QUESTION_TYPE_TEXT || type == QUESTION_TYPE_TEXT_LONG) {
		    		question = new QuestionText(id, name);
		    		((QuestionText)question).setConstraints(minLength > 0?minLength:null, maxLength > 0?maxLength:null);
		    		((QuestionText)question).setAnswer(answer_text);
		    		((QuestionText)question).setInitialAnswer(answer_text);
		    	} else if (type == QUESTION_TYPE_NUMERIC_LONG) {
		    		// Decimal answers are kept as text from answer_text. A min or max of 0 or less
		    		// becomes no bound, and the length limits follow the same rule.
		    		question = new QuestionDecimal(id, name, null, null);
		    		((QuestionDecimal)question).setAnswer(answer_text);
		    		((QuestionDecimal)question).setInitialAnswer(answer_text);
		    		((QuestionDecimal)question).setConstraints(min > 0 ? new BigDecimal(min) : null, 
		    				max > 0 ? new BigDecimal(max) : null);
		    		((QuestionDecimal)question).setLengthConstraints(minLength > 0 ? Integer.valueOf(minLength) : null,
		    				maxLength > 0 ? Integer.valueOf(maxLength) : null);
		    	} else if (type == QUESTION_TYPE_TIME) {
		    		// Joda parses the text. Empty text, or text that fails to parse, leaves both
		    		// the answer and the initial answer null.
		    		question = new QuestionTime(id, name);
	    			LocalTime answerDate = null;
	    			if (answer_text != null && !answer_text.equals("")) {
		    			try {
		    				answerDate = new LocalTime(answer_text);
		    			} catch (IllegalArgumentException e) {
		    				// an unparsable value leaves the answer empty
		    			}
	    			}
		    		((QuestionTime)question).setAnswer(answerDate);
		    		((QuestionTime)question).setInitialAnswer(answerDate);
	    		} else if (type == QUESTION_TYPE_DATE) {
		    		question = new QuestionDate(id, name);
	    			LocalDate answerDate = null;
	    			if (answer_text != null && !answer_text.equals("")) {
		    			try {
		    				answerDate = new LocalDate(answer_text);
		    			} catch (IllegalArgumentException e) {
		    				// an unparsable value leaves the answer empty
		    			}
	    			}
		    		((QuestionDate)question).setAnswer(answerDate);
		    		((QuestionDate)question).setInitialAnswer(answerDate);
				} else if (type == QUESTION_TYPE_NUMERIC_INCR_DECR) {
		    		// Only an exact 0 turns min or max into no bound, so a negative min such as -5
		    		// is kept. A negative answer such as -1 is treated as no answer.
		    		question = new QuestionInteger(id, name, min == 0 ? null : min, max == 0 ? null : max);
		    		if (answer_num != null && answer_num < 0)
		    			answer_num = null;
		    		((QuestionInteger)question).setAnswer(answer_num);
		    		((QuestionInteger)question).setInitialAnswer(answer_num);
				} else if (type == QUESTION_TYPE_RADIOBUTTON_Y_N) {
		    		question = new QuestionBoolean(id, name);
		    		Boolean answer = null;
		    		// YES maps to true and NO to false. Null or any other number leaves the answer
		    		// empty.
		    		if (answer_num != null && answer_num == YES)
		    			answer = true;
		    		else if (answer_num != null && answer_num == NO)
		    			answer = false;
		    		((QuestionBoolean)question).setAnswer(answer);
		    		((QuestionBoolean)question).setInitialAnswer(answer);
				} else if (type == QUESTION_TYPE_SPINNER_SEL_LIST) {
		    		// Options are read with their own cursor for each dictionary question. The
		    		// while loop starts before the first row, so every option row is added.
		    		AnswerDictionary dictionary = new AnswerDictionary();
	    			Cursor cursor = db.getQuestionOptions(project.id, id);
	    			int optionNameColumnIndex = cursor.getColumnIndex("name");
	    			int optionIdColumnIndex = cursor.getColumnIndex("_id");
	    			while (cursor.moveToNext()) {
	    				int id_option = cursor.getInt(optionIdColumnIndex);
	    				String name_option = cursor.getString(optionNameColumnIndex);	    				
	    				dictionary.addItem(id_option, name_option);
	    			}	    			
	    			cursor.close();
		    		question = new QuestionDictionary(id, name, dictionary);
		    		// Option answers of 0 or less are treated as unset.
		    		if (answer_num != null && answer_num <= 0)
		    			answer_num = null;
		    		((QuestionDictionary)question).setAnswer(answer_num);
		    		((QuestionDictionary)question).setInitialAnswer(answer_num);
				} else if (type == QUESTION_TYPE_PHOTO) {
					question = new QuestionPhoto(id, name);
					((QuestionPhoto)question).setConstraints(min > 0 ? Integer.valueOf(min) : null,
							max > 0 ? Integer.valueOf(max) : null);
					// A positive minimum photo count forces the question to be required, even when
					// the row's required flag is 0.
					if (min > 0) // if we have min > 0 => required
						required = true;
					// Dynamic photo questions look only at questions already built from earlier
					// rows, so the top question must come first in the cursor. If the top integer
					// question has an answer of 3, the photo count becomes exactly 3 and the
					// question is required. If it has no answer, the row's min and max stay in
					// force.
					if (((QuestionPhoto)question).isDynamic) {
						for (Question tmpq : result) {
							if (topQuestion != null && tmpq.getQuestionType() == Question.QUESTION_INTEGER &&
									tmpq.getId() == topQuestion.intValue()) {
								QuestionInteger q = (QuestionInteger)tmpq;
								if (q.getAnswer() != null) {
									int i = q.getAnswer().intValue();
									((QuestionPhoto)question).setConstraints(i, i);
									required = true; // the photo count follows the answer of the top question
								}
								break;
							}
						}
					}
				} else {
					// An unknown type aborts the whole load with a RuntimeException, not just this
					// question.
					throw new RuntimeException("Not supported");
				}
				// Applied after the type branches, so a required value forced by the photo branch
				// is what gets stored.
				question.setRequired(required);
	    		question.setIdTopQuestion(topQuestion);
	    		question.setIdTopAnswer(topAnswer);
	    		// A question is read-only when its row says so or when the whole loader was
	    		// created read-only.
	    		question.setReadOnly(reallyReadOnly || readOnly);
	    		question.setMarked(marked);
	    		result.add(question);

    		} while (qcursor.moveToNext());
    	}
    	return result;
	}
	
	/**
	 * Returns the ids of the photos stored for this project, localization, collection and report,
	 * in cursor order. When none are stored it returns a zero-length array, never null.
	 */
	protected int[] loadPhotosFromDb(String collection) {
		Cursor cursor = db.getPhotos(idProject, idLocalization, collection, idReport);
		int photoIdColumnIndex = cursor.getColumnIndex("_id");
		// The array is sized from getCount before the loop, and the loop fills exactly that many
		// slots.
		int[] result = new int[cursor.getCount()];
		int index = 0;
		while (cursor.moveToNext()) {
			int photoId = cursor.getInt(photoIdColumnIndex);
			result[index] = photoId;
			index++;
		}
		cursor.close();
		return result;
	}
	
	/**
	 * Checked exception that the questionnaire, localization, product, gratis and POS loaders
	 * throw when they find nothing to show.
	 */
	public static class NoDataException extends Exception {}
}
