/*
 * Binds a form's flattened list of elements to a ListView, choosing one of eleven row layouts for
 * each element and keeping each row's widgets in sync with the question it shows. Each prepare
 * method inflates a row only when no recycled view is passed, stores a typed holder in the view's
 * tag, detaches the widget listener, copies the question's answer and state into the widgets, then
 * reattaches a shared listener. Those listeners find the holder again through the view's parents
 * and write the new answer back into the question. They also refresh the row highlight and, for
 * boolean and dictionary parents, enable or disable dependent questions and rebind the other
 * visible rows. Integer answers also push photo-count constraints onto the dynamic photo questions
 * that depend on them.
 */
package com.lorlavio.sfa.form;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorlavio.sfa.R;
import com.lorlavio.sfa.form.element.Element;
import com.lorlavio.sfa.form.element.Group;
import com.lorlavio.sfa.form.element.ItemGroup;
import com.lorlavio.sfa.form.element.question.Header;
import com.lorlavio.sfa.form.element.question.Question;
import com.lorlavio.sfa.form.element.question.QuestionBoolean;
import com.lorlavio.sfa.form.element.question.QuestionDate;
import com.lorlavio.sfa.form.element.question.QuestionDecimal;
import com.lorlavio.sfa.form.element.question.QuestionDictionary;
import com.lorlavio.sfa.form.element.question.QuestionInteger;
import com.lorlavio.sfa.form.element.question.QuestionPhoto;
import com.lorlavio.sfa.form.element.question.QuestionText;
import com.lorlavio.sfa.form.element.question.QuestionTime;
import com.lorlavio.ui.EditTextDate;
import com.lorlavio.ui.EditTextTime;
import com.lorlavio.ui.EditTextWithDialog;
import com.yarmobile.ui.ExtendedEditText;
import com.yarmobile.ui.NumberPicker;
import com.yarmobile.ui.OnNumberChangeListener;
import com.yarmobile.ui.OnTextChangeListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.LocalDate;
import org.joda.time.LocalTime;

/**
 * The ListView passed in must be the one this adapter is set on, because visible rows are rebound
 * directly through its children and scrolling uses its selection.
 */
public class FormAdapter extends BaseAdapter {

    // Constants defining different views
    public static final int VIEW_QUESTION_BOOLEAN = 0;
    public static final int VIEW_QUESTION_INTEGER = 1;
    public static final int VIEW_QUESTION_TEXT = 2;
    public static final int VIEW_QUESTION_DECIMAL = 3;
    public static final int VIEW_QUESTION_DICTIONARY = 4;
    public static final int VIEW_QUESTION_DATE = 5;
    public static final int VIEW_QUESTION_TIME = 6;
    public static final int VIEW_QUESTION_PHOTO = 7;
    /**
     * Header view types share no layout with plain question types, so ListView only ever recycles
     * a header-style row into another header-style row of the same kind.
     */
    public static final int VIEW_HEADER = 8;
    public static final int VIEW_HEADER_QTY = 9;
    public static final int VIEW_HEADER_AVAIL = 10;
    /**
     * View types run from 0 to 10 without gaps, as BaseAdapter requires every value from
     * getItemViewType to be below getViewTypeCount; adding a type means raising this count and the
     * literal returned by getViewTypeCount.
     */
    public static final int VIEW_TYPE_COUNT = 11;


    protected Context context;
    protected LayoutInflater inflater;


    /**
     * Item groups keyed by item id, looked up to show an item group's HTML name on header rows and
     * on header-style questions.
     */
    protected Map<Integer, ItemGroup> itemGroupMap;

    /**
     * The list the ListView shows; positions in getItem, getView and scrollToFirstInvalidElement
     * all index into it, and search replaces it wholesale.
     */
    protected List<Element> currentFormElements;
    protected Form form;
    protected ListView listView;
    /**
     * Set by every change listener before it updates an answer, so that a form-wide update caused
     * by that answer rebinds every visible row except the one being edited.
     */
    protected Question lastChangedQuestion;
    /**
     * When true, invalid question rows get the required background; it starts false, so a fresh
     * form shows no highlights.
     */
    protected boolean highlightInvalid = false;
    /**
     * Asked to open the photo editor for a question, both from the edit button and from
     * addPhotoToFirstQuestion.
     */
    protected QuestionPhotosRequestListener questionPhotosRequestListener;
    /**
     * Notified with an item id when a header row or a header-style question tied to an item group
     * is long-pressed; long presses do nothing while it is null.
     */
    protected ItemGroupLongClickListener itemGroupLongClickListener;


    public FormAdapter(
            Context context,
            Form form,
            ListView listView
    ) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.form = form;
        // The listener field is already set here, because field initializers run before the
        // constructor body.
        this.form.setOnElementsUpdatedListener(onFormElementsUpdatedListener);
        // The null pattern is the same one clearSearch uses to show the unfiltered list.
        this.currentFormElements = form.getFlattenedElements(null);
        this.itemGroupMap = form.getItemGroupMap();
        this.listView = listView;

        // Runs last because it reads currentFormElements and rebinds visible rows through
        // listView, so both must already be assigned; it sets the initial disabled state of every
        // question that depends on another question's answer.
        analizeAnswersDependants();
    }


    @Override
    public int getCount() {
        return currentFormElements.size();
    }


    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public Element getItem(int position) {
        return currentFormElements.get(position);
    }

    /**
     * Rebinds all rows so that refreshValidationHighlight, run from updateCommonQuestionStyles,
     * repaints each question row's background with the new setting.
     */
    public void setHighlightInvalid(boolean val) {
        highlightInvalid = val;
        notifyDataSetChanged();
    }


    /**
     * Finds, in display order, the first photo question that is either independent or whose parent
     * question already has an answer. It asks the listener to open that question's photo editor
     * only if the question holds no photos, and the scan stops at that question either way. A
     * dependent photo question whose parent is unanswered is skipped, so a later photo question
     * can be chosen instead.
     */
    public void addPhotoToFirstQuestion() {
        for (Element element : currentFormElements) {

            // Only elements of type 1 are questions; headers and other elements are passed over.
            if (element.getType() != 1) {
                continue;
            }

            Question question = (Question) element;

            if (question.getQuestionType() == Question.QUESTION_PHOTO && question.getDependantTopId() == null) {
                QuestionPhoto questionPhoto = (QuestionPhoto) question;
                if (questionPhoto.getPhotosCount() < 1) {
                    questionPhotosRequestListener.onRequestPhotosEdit(questionPhoto);
                }
                break;
            }
            // getDependantTopQuestionStatus only checks that the parent has some answer, so a
            // boolean parent answered no still qualifies here.
            if (question.getQuestionType() == Question.QUESTION_PHOTO && question.getDependantTopId() != null && getDependantTopQuestionStatus(question.getDependantTopId())) {
                QuestionPhoto questionPhoto = (QuestionPhoto) question;
                if (questionPhoto.getPhotosCount() < 1) {
                    questionPhotosRequestListener.onRequestPhotosEdit(questionPhoto);
                }
                break;
            }
        }
    }

    /**
     * Makes the same choice of question as addPhotoToFirstQuestion without opening anything. It
     * returns false only when that first eligible photo question has no photos, and true when it
     * has some or when no eligible photo question exists, including for an empty list.
     */
    public boolean checkPhotoToFirstQuestion() {
        for (Element element : currentFormElements) {

            if (element.getType() != 1)
                continue;

            Question question = (Question) element;

            if (question.getQuestionType() == Question.QUESTION_PHOTO && question.getDependantTopId() == null) {
                QuestionPhoto questionPhoto = (QuestionPhoto) question;
                if (questionPhoto.getPhotosCount() < 1) {
                    return false;
                }
                break;
            }

            if (question.getQuestionType() == Question.QUESTION_PHOTO && question.getDependantTopId() != null && getDependantTopQuestionStatus(question.getDependantTopId())) {
                QuestionPhoto questionPhoto = (QuestionPhoto) question;
                if (questionPhoto.getPhotosCount() < 1) {
                    return false;
                }
                break;
            }
        }
        return true;
    }

    /**
     * Collects each distinct parent question named by a dependent that has both a parent id and an
     * expected parent answer. It then evaluates each parent once, so that dependents start with
     * the right disabled state.
     */
    private void analizeAnswersDependants() {
        ArrayList<Question> parents = new ArrayList<>();
        for (Element element : currentFormElements) {
            if (element.getType() == 1) {
                Question question = (Question) element;
                if (question.getDependantTopId() != null && question.getAnswerTopId() != null) {
                    Question parent = getParentElement(question.getDependantTopId());
                    // A dependent tied to an item group looks for a parent with the same id in the
                    // same item group; if there is none, parent becomes null and is not added,
                    // even when an unscoped question with that id is shown.
                    if (question.getItemId() != null) {
                        parent = getParentElement(question.getDependantTopId(), question.getItemId());
                    }
                    // Skips parents already collected, so a parent with several dependents is
                    // evaluated only once.
                    if (parent != null && !parents.contains(parent)) {
                        parents.add(parent);
                    }
                }
            }
        }
        for (Question element : parents) {
            checkTopAnswerDependancyForParent(element);
        }

    }

    /**
     * Returns the first displayed question with this id, whatever its item group, or null when no
     * such question is shown.
     */
    private Question getParentElement(int id) {
        for (Element element : currentFormElements) {
            if (element.getType() == 1) {
                Question question = (Question) element;
                if (question.getId() == id) {
                    return question;
                }
            }
        }
        return null;
    }

    /**
     * Like the one-argument lookup, but a question matches only if it also belongs to the given
     * item group; questions with no item id never match.
     */
    private Question getParentElement(int id, int itemId) {
        for (Element element : currentFormElements) {
            if (element.getType() == 1) {
                Question question = (Question) element;
                if (question.getId() == id) {
                    if (question.getItemId() != null && question.getItemId().intValue() == itemId) {
                        return question;
                    }
                }
            }
        }
        return null;
    }

    /**
     * True only when the first displayed question with this id has a non-null answer. A matching
     * question without an answer ends the search with false, and an id that is not shown at all
     * also gives false.
     */
    private boolean getDependantTopQuestionStatus(Integer id) {
        for (Element element : currentFormElements) {

            if (element.getType() != 1) {
                continue;
            }

            Question question = (Question) element;

            if (question.getId() == id.intValue()) {
                if (question.getAnswer() != null) {
                    return true;
                }
                break;
            }
        }
        return false;
    }


    public boolean getHighlightInvalid() {
        return highlightInvalid;
    }


    /**
     * Must equal VIEW_TYPE_COUNT; ListView keeps one recycle pool for each type.
     */
    @Override
    public int getViewTypeCount() {
        return 11;
    }


    /**
     * Element type 4 maps to a plain header row, and type 1 maps to a question row chosen by
     * question type. Any other element type or question type throws, so a new type needs a case
     * here and in getView.
     */
    @Override
    public int getItemViewType(int position) {

        Element element = getItem(position);

        int type = element.getType();

        switch (type) {
            case 4:
                return VIEW_HEADER;

            case 1:

                Question question = (Question) element;

                int qt = question.getQuestionType();

                switch (qt) {
                    case Question.QUESTION_BOOLEAN:
                        // A boolean question flagged as header is drawn as an item group header
                        // with yes and no buttons, instead of as a plain question row.
                        return question.isHeader() ? VIEW_HEADER_AVAIL :  VIEW_QUESTION_BOOLEAN;

                    case Question.QUESTION_TEXT:
                        return VIEW_QUESTION_TEXT;

                    case Question.QUESTION_INTEGER:
                        // Likewise, an integer header question gets the quantity header layout.
                        return question.isHeader() ? VIEW_HEADER_QTY : VIEW_QUESTION_INTEGER;

                    case Question.QUESTION_DECIMAL:
                        return VIEW_QUESTION_DECIMAL;

                    case Question.QUESTION_DICTIONARY:
                        return VIEW_QUESTION_DICTIONARY;

                    case Question.QUESTION_DATE:
                        return VIEW_QUESTION_DATE;

                    case Question.QUESTION_TIME:
                        return VIEW_QUESTION_TIME;

                    case Question.QUESTION_PHOTO:
                        return VIEW_QUESTION_PHOTO;

                    default:
                        throw new RuntimeException("Not implemented");
                }

            default:
                throw new RuntimeException("Not implemented");
        }
    }


    /**
     * Dispatches on the view type, so the cast of each element matches the type getItemViewType
     * derived from it; convertView is either null or a row previously built for the same view
     * type.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Element element = getItem(position);

        int viewType = getItemViewType(position);

        View view = null;

        switch (viewType) {
            case VIEW_HEADER:
                view = prepareViewHeader((Header) element, convertView, parent);
                break;

            case VIEW_QUESTION_BOOLEAN:
                view = prepareViewQuestionBoolean((QuestionBoolean) element, convertView, parent);
                // Plain question rows then get shared body text, typeface, color and highlight.
                // Header variants skip this step because their prepare methods already set the
                // item group name and header background, which it would overwrite.
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_INTEGER:
                view = prepareViewQuestionInteger((QuestionInteger) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_TEXT:
                view = prepareViewQuestionText((QuestionText) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_DECIMAL:
                view = prepareViewQuestionDecimal((QuestionDecimal) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_DICTIONARY:
                view = prepareViewQuestionDictionary((QuestionDictionary) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_DATE:
                view = prepareViewQuestionDate((QuestionDate) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_TIME:
                view = prepareViewQuestionTime((QuestionTime) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            case VIEW_QUESTION_PHOTO:
                view = prepareViewQuestionPhoto((QuestionPhoto) element, convertView, parent);
                updateCommonQuestionStyles(view);
                break;

            // Uses the same prepare method as plain integers; the header branch inside it picks
            // the layout and styling, since isHeader is what selected this type.
            case VIEW_HEADER_QTY:
                view = prepareViewQuestionInteger((QuestionInteger) element, convertView, parent);
                break;

            case VIEW_HEADER_AVAIL:
                view = prepareViewQuestionBoolean((QuestionBoolean) element, convertView, parent);

                break;

            default:
                throw new RuntimeException("Not implemented");
        }

        return view;
    }


    /**
     * Replaces the shown list with the form's flattened elements that match the pattern, then
     * redraws. scrollToFirstInvalidElement and the dependency checks then work only on this
     * filtered list.
     */
    public void search(String pattern) {

        currentFormElements = form.getFlattenedElements(pattern);
        notifyDataSetChanged();
    }


    /**
     * Restores the unfiltered list, using the same null pattern as the constructor.
     */
    public void clearSearch() {

        currentFormElements = form.getFlattenedElements(null);

        notifyDataSetChanged();
    }


    protected void setLastChangedQuestion(Question question) {
        lastChangedQuestion = question;
    }


    /**
     * Called by the form when its elements change. It rebinds the visible rows other than the one
     * holding the last changed question, so the widget the user is editing is not rebound
     * mid-edit.
     */
    protected Form.OnElementsUpdatedListener onFormElementsUpdatedListener =
            new Form.OnElementsUpdatedListener() {

                @Override
                public void onElementsUpdated() {
                    refreshVisibleElements(lastChangedQuestion);
                }
            };


    /**
     * Only question rows are painted; a header holder, whose type is 2, returns without touching
     * the background. Invalid questions get the required color only while highlighting is on;
     * otherwise the row gets the normal list color.
     */
    protected void refreshValidationHighlight(View view) {

        Resources resources = context.getResources();

        ViewHolder holder = (ViewHolder) view.getTag();

        if (holder.getType() != 1)
            return;

        Question question = ((ViewHolderQuestion) holder).getQuestion();

        if (getHighlightInvalid() && !question.isValid()) {
            view.setBackgroundColor(resources.getColor(R.color.color_required_background));
        } else {
            view.setBackgroundColor(resources.getColor(R.color.color_list_background));
        }
    }


    /**
     * Resets typeface, color and background on every bind, because recycled rows still carry the
     * styling of the question they showed before.
     */
    protected void updateCommonQuestionStyles(View view) {

        Resources resources = context.getResources();

        view.setBackgroundColor(resources.getColor(R.color.color_list_background));

        ViewHolderQuestion holder = (ViewHolderQuestion) view.getTag();

        Question question = holder.getQuestion();

        TextView questionTV = holder.bodyTV;
        String body = question.getBody();
        if (body != null) {
            questionTV.setText(Html.fromHtml(body));
            //group photos
            if (question.getQuestionType() == Question.QUESTION_PHOTO) {
                // Dynamic photo questions with a positive minimum show that minimum after the body
                // text; with a minimum of 3, the appended suffix carries the number 3.
                QuestionPhoto qeq = (QuestionPhoto) question;
                if (qeq.isDynamic && qeq.getMinPhotos() != null && qeq.getMinPhotos() > 0) {
                    questionTV.setText(Html.fromHtml(body) + " (wymagane:" + qeq.getMinPhotos() + ")");
                }
            }
        }

        // No styles by default
        questionTV.setTypeface(null, Typeface.NORMAL);

        questionTV.setTextColor(resources.getColor(R.color.color_list_text));

        // Order matters here. An enabled required question becomes bold in the required color, a
        // disabled question then overrides only the color, and a marked question is bold whatever
        // else applies. For example, a required, disabled, unmarked question ends up normal weight
        // in the disabled color.
        if (question.isRequired() && !question.isDisabled()) {
            questionTV.setTypeface(null, Typeface.BOLD);
            questionTV.setTextColor(resources.getColor(R.color.color_visit_required_text));
        }


        if (question.isDisabled()) {
            questionTV.setTextColor(resources.getColor(R.color.color_list_text_disabled));
        }

        if (question.isMarked()) {
            questionTV.setTypeface(null, Typeface.BOLD);
        }

        // Runs last so that the highlight decides the final background, replacing the default set
        // at the start.
        refreshValidationHighlight(view);
    }


    /**
     * Counts every element, headers included, so that position matches the ListView row. For a
     * list of header, valid question, invalid question, the selection moves to row 2. If every
     * question is valid, or the list is empty, the list does not move.
     */
    public void scrollToFirstInvalidElement() {

        int position = 0;

        boolean found = false;

        for (Element element : currentFormElements) {

            if (element.getType() != 1) {
                position++;
                continue;
            }

            Question question = (Question) element;

            if (!question.isValid()) {
                found = true;
                break;
            }

            position++;
        }

        if (found) {
            listView.setSelection(position);
        }
    }


    /**
     * Builds the holder and attaches the long click listener only when inflating, since recycled
     * header rows already carry both; text and background are refreshed on each bind.
     */
    protected View prepareViewHeader(
            Header header,
            View view,
            ViewGroup parent
    ) {


        if (view == null) {
            view = inflater.inflate(R.layout.list_item_header, parent, false);

            HeaderViewHolder holder = new HeaderViewHolder();

            holder.bodyTV = (TextView) view.findViewById(R.id.listTVHeader);

            view.setOnLongClickListener(headerLongClickListener);

            view.setTag(holder);
        }


        // Marked headers get the marked background and all others the header color; this is set on
        // every bind, so a recycled row does not keep the previous header's color.
        if (!header.isMarked()) {
            view.setBackgroundColor(context.getResources().getColor(R.color.listHeader));
        } else {
            view.setBackgroundColor(context.getResources().getColor(R.color.color_marked_background));
        }

        HeaderViewHolder holder = (HeaderViewHolder) view.getTag();

        // Stored so that headerLongClickListener can read the item id of the header this row now
        // shows.
        holder.header = header;

        // Headers not tied to an item group show their own body as plain text; otherwise the item
        // group's HTML name is rendered.
        if (header.getItemId() == null) {
            holder.bodyTV.setText(header.getBody());
        } else {
            ItemGroup itemGroup = itemGroupMap.get(header.getItemId());
            holder.bodyTV.setText(Html.fromHtml(itemGroup.getNameHtml()));
        }

        return view;
    }


    /**
     * Shared by all header rows. It forwards the item id of the header currently bound to the
     * pressed row, and does nothing for headers without an item group or when no listener is set.
     */
    protected View.OnLongClickListener headerLongClickListener =
            new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    HeaderViewHolder holder = (HeaderViewHolder) view.getTag();

                    Integer itemId = holder.header.getItemId();

                    if (itemId != null && itemGroupLongClickListener != null) {
                        itemGroupLongClickListener.onItemGroupLongClick(itemId);
                    }

                    // Always return true to indicate the event has been consumed
                    return true;
                }
            };

    /**
     * Attached to the body text of header-style questions. The text view's parent is the row root,
     * whose tag holds the question holder, so the layout must keep the body text directly under
     * the root.
     */
    protected View.OnLongClickListener onHeaderQuestionLongClickListener =
            new View.OnLongClickListener() {

                @Override
                public boolean onLongClick(View view) {

                    ViewHolderQuestion holder = (ViewHolderQuestion) ((View) view.getParent()).getTag();

                    Integer itemId = holder.getQuestion().getItemId();

                    if (itemId != null && itemGroupLongClickListener != null) {
                        itemGroupLongClickListener.onItemGroupLongClick(itemId);
                    }

                    // Always return true to indicate the event has been consumed
                    return true;
                }
            };

    /**
     * Reacts only to a button becoming checked. Checking one radio unchecks the other, so ignoring
     * the unchecked event keeps a single tap from being handled twice.
     */
    protected CompoundButton.OnCheckedChangeListener onBooleanYesClickListener =
            new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                    if (isChecked) {
                        onBooleanClick(button, true);
                    }
                }
            };

    /**
     * Works like the yes listener but records a no answer.
     */
    protected CompoundButton.OnCheckedChangeListener onBooleanNoClickListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {

            if (isChecked) {
                onBooleanClick(button, false);
            }
        }
    };

    /**
     * The radio button sits inside the RadioGroup, whose parent is the row root holding the tag,
     * hence the two getParent calls. The answer is written only for enabled questions, and header
     * rows skip the highlight because they use the header background. The dependency check then
     * enables or disables every question that waits on this answer.
     */
    protected void onBooleanClick(View button, boolean itemSelected) {

        View view = (View) button.getParent().getParent();
        QuestionBooleanViewHolder holder = (QuestionBooleanViewHolder) view.getTag();

        setLastChangedQuestion(holder.getQuestion());

        if (!holder.getQuestion().isDisabled()) {
            holder.getQuestion().setAnswer(itemSelected);
        }

        if (!holder.getQuestion().isHeader()) {
            refreshValidationHighlight(view);
        }

        Question question = holder.getQuestion();

        if (question != null) {
            checkTopAnswerDependancyForParent(question);
        }
    }


    /**
     * The header long click listener is attached only on inflation. This holds because header
     * booleans have their own view type, so a row created for a plain boolean is never reused for
     * a header one.
     */
    protected View prepareViewQuestionBoolean(
            QuestionBoolean question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {
            QuestionBooleanViewHolder holder = new QuestionBooleanViewHolder();

            view = inflater.inflate(R.layout.list_item_radiobuttons, parent, false);

            holder.bodyTV = (TextView) view.findViewById(R.id.listItemRadioTVQuestion);

            holder.answerRG = (RadioGroup) view.findViewById(R.id.listItemRadioRBsAnswer);

            holder.yesBtn = (RadioButton) view.findViewById(R.id.listItemRadioRBYes);
            holder.noBtn = (RadioButton) view.findViewById(R.id.listItemRadioRBNo);

            if (question.isHeader()) {
                holder.bodyTV.setLongClickable(true);
                holder.bodyTV.setOnLongClickListener(onHeaderQuestionLongClickListener);
            }


            view.setTag(holder);
        }

        QuestionBooleanViewHolder holder = (QuestionBooleanViewHolder) view.getTag();

        // Rebinding the holder first means any later listener callback from this row refers to the
        // newly shown question.
        holder.setQuestion(question);

        // To prevent onCheckedChangeListener to be thrown while processing radio groups

        holder.yesBtn.setOnCheckedChangeListener(null);

        holder.noBtn.setOnCheckedChangeListener(null);

        // A null answer clears both buttons; otherwise the matching button is checked, which in
        // the RadioGroup unchecks the other.
        Boolean answer = question.getAnswer();

        if (answer != null) {

            if (answer) {
                holder.yesBtn.setChecked(true);
            } else {
                holder.noBtn.setChecked(true);
            }

        } else {
            holder.answerRG.clearCheck();
        }


        // Header booleans show the item group's HTML name and header colors in place of the common
        // question styles, which getView does not apply to them; required enabled ones use the
        // required text color.
        if (question.isHeader()) {
            ItemGroup itemGroup = itemGroupMap.get(question.getItemId());
            holder.bodyTV.setText(Html.fromHtml(itemGroup.getNameHtml()));
            holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_list_text));

            if (question.isRequired() && !question.isDisabled()) {
                holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_visit_required_text));
            }

            int backVal = question.isMarked() ?
                    R.color.color_marked_background :
                    R.color.listHeader;

            view.setBackgroundColor(context.getResources().getColor(backVal));

        }


        // For disabled clear radio answer
        if (question.isDisabled()) {
            // A disabled question also loses its displayed answer, while a read-only one keeps
            // showing its answer but cannot be changed.
            holder.answerRG.clearCheck();
            holder.yesBtn.setEnabled(false);
            holder.noBtn.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.yesBtn.setEnabled(false);
            holder.noBtn.setEnabled(false);
        } else {
            holder.yesBtn.setEnabled(true);
            holder.noBtn.setEnabled(true);
        }

        // Restore radio group change listener
        holder.yesBtn.setOnCheckedChangeListener(onBooleanYesClickListener);
        holder.noBtn.setOnCheckedChangeListener(onBooleanNoClickListener);


        return view;
    }

    /**
     * Walks the form's groups (elements of type 2) and, for each photo question with this id,
     * marks it required and passes the answer as both constraint values. With an item id, only the
     * question in that item group is changed; with a null item id, every photo question with the
     * id is changed. This applies the change made to a displayed photo question to the photo
     * questions held in the form's groups.
     */
    protected void updateAnswerInOriginalElementWithId(int id, Integer answer, Integer itemId) {

        for (Element element : form.elements) {
            if (element.getType() == 2) {
                for (Question qItem : ((Group) element).getQuestions()) {
                    if (qItem.getQuestionType() == Question.QUESTION_PHOTO && qItem.getId() == id) {
                        if (itemId != null && qItem.getItemId().intValue() == itemId.intValue()) {
                            QuestionPhoto qeq = (QuestionPhoto) qItem;
                            qeq.setRequired(true);
                            qeq.setConstraints(answer, answer);
                        } else if (itemId == null) {
                            QuestionPhoto qeq = (QuestionPhoto) qItem;
                            qeq.setRequired(true);
                            qeq.setConstraints(answer, answer);
                        }
                    }
                }
            }
        }
    }

    /**
     * Decides, for each displayed question that depends on this one, whether that question is
     * enabled. A dependent must have the same parent id and be either unscoped like the parent or
     * in the same item group. The parent itself and questions without a parent id are skipped.
     */
    private void checkTopAnswerDependancyForParent(Question element) {

        for (Element el : currentFormElements) {
            if (el.getType() == 1) {
                Question question = (Question) el;
                if (question.getId() == element.getId()||question.getDependantTopId() == null) {
                    continue;
                }
                if (question.getDependantTopId() != null && question.getAnswerTopId() != null && ((question.getDependantTopId() == element.getId() && question.getItemId() == null && element.getItemId() == null) ||
                        (question.getDependantTopId() == element.getId() && question.getItemId() != null && element.getItemId() != null && question.getItemId().intValue() == element.getItemId().intValue()))) {

                    // For a boolean parent, an expected answer of 1 pairs with yes and 2 with no.
                    // A dependent expecting 1 is enabled when the parent is answered yes, and
                    // disabled when it is answered no or left unanswered.
                    if (element.getQuestionType() == Question.QUESTION_BOOLEAN) {
                        Boolean answer = ((QuestionBoolean) element).getAnswer();
                        if (answer != null) {
                            if ((answer && question.getAnswerTopId() == 1) || (!answer && question.getAnswerTopId() == 2)) {
                                question.setDisabled(false);
                            } else {
                                question.setDisabled(true);
                            }
                        } else {
                            question.setDisabled(true);
                        }
                        // Rebinds every visible row except the parent's own, so dependents repaint
                        // their enabled state; this runs once for each matching dependent.
                        refreshVisibleElements(element);
                    }

                    // For a dictionary parent, the dependent is enabled only when the selected
                    // dictionary id equals its expected answer. For example, with an expected
                    // answer of 5, a selection of 5 enables it, while a selection of 7 or no
                    // selection disables it.
                    if (element.getQuestionType() == Question.QUESTION_DICTIONARY) {
                        Integer answer = ((QuestionDictionary) element).getAnswer();
                        if (answer != null) {
                            if (answer.intValue() == question.getAnswerTopId().intValue()) {
                                question.setDisabled(false);
                            } else {
                                question.setDisabled(true);
                            }
                        } else {
                            question.setDisabled(true);
                        }
                        refreshVisibleElements(element);
                    }
                }
            }
        }
    }

    /**
     * Rebinds visible rows in place by passing each existing child to getView as the recycled
     * view, which updates that same view. The child index is the position minus the first visible
     * position; for example, position 12 with first visible position 10 is child 2. Header rows
     * and the row showing the given question are left alone.
     */
    protected void refreshVisibleElements(Question question) {

        for (
                int i = listView.getFirstVisiblePosition();
                i <= listView.getLastVisiblePosition();
                i++
                ) {

            View view = listView.getChildAt(i - listView.getFirstVisiblePosition());

            ViewHolder holder = (ViewHolder) view.getTag();

            if (holder.getType() != 1) {
                continue;
            }

            ViewHolderQuestion questionHolder = (ViewHolderQuestion) holder;

            if (questionHolder.getQuestion() == question) {
                continue;
            }

            getView(i, view, listView);
        }
    }

    /**
     * Holds the radio group and its two buttons, so that binding and the listeners reach them
     * without view lookups.
     */
    protected static class QuestionBooleanViewHolder
            extends ViewHolderQuestion<QuestionBoolean> {

        public RadioGroup answerRG;
        public RadioButton yesBtn;
        public RadioButton noBtn;
    }


    /**
     * Triggered by the number picker, whose parent is the row root. A picker value of -1 stands
     * for no answer and becomes null.
     */
    protected OnNumberChangeListener onIntegerNumberChangedListener =
            new OnNumberChangeListener() {

                @Override
                public void onNumberChanged(View view, int oldValue, int newValue) {

                    View itemView = (View) view.getParent();

                    QuestionIntegerViewHolder holder = (QuestionIntegerViewHolder) itemView.getTag();

                    setLastChangedQuestion(holder.getQuestion());

                    Integer answer =
                            newValue == -1 ?
                                    null : newValue;
                    Question q = holder.getQuestion();

                    // Before storing the answer, this pushes it to each dynamic photo question
                    // whose parent id is this integer question's id. The answer goes in as both
                    // constraint values, and required is set; for example, a quantity of 4
                    // constrains the photo question with 4 and 4. If this question has an item id,
                    // only photo questions in the same item group change; if it has none, every
                    // dependent photo question does. Each change is also applied to the form's
                    // groups, and the list is redrawn.
                    for (Element el : currentFormElements) {
                        if (el.getType() == 1) {
                            Question question = (Question) el;
                            if (question.getQuestionType() == Question.QUESTION_PHOTO) {
                                QuestionPhoto questionPhoto = (QuestionPhoto) question;
                                QuestionInteger qwts = (QuestionInteger) holder.element;
                                if (!questionPhoto.isDynamic || questionPhoto.getDependantTopId() == null || qwts.getId() != (int) (questionPhoto.getDependantTopId())) {
                                    continue;
                                }
                                if (q.getItemId() != null && questionPhoto.getItemId() != null && q.getItemId().intValue() == questionPhoto.getItemId().intValue()) {
                                    questionPhoto.setConstraints(answer, answer);
                                    questionPhoto.setRequired(true);
                                    updateAnswerInOriginalElementWithId(questionPhoto.getId(), answer, questionPhoto.getItemId());
                                    notifyDataSetChanged();
                                } else if (q.getItemId() == null) {
                                    questionPhoto.setConstraints(answer, answer);
                                    questionPhoto.setRequired(true);
                                    updateAnswerInOriginalElementWithId(questionPhoto.getId(), answer, null);
                                    notifyDataSetChanged();
                                }

                            }
                        }
                    }


                    // Only enabled questions store the new value; header rows keep the header
                    // background, so they get no highlight.
                    if (!holder.getQuestion().isDisabled()) {
                        holder.getQuestion().setAnswer(answer);
                    }


                    if (!holder.getQuestion().isHeader()) {
                        refreshValidationHighlight(itemView);
                    }
                }
            };


    /**
     * The layout is chosen only when inflating. Header integers have their own view type, so a
     * recycled row already has the layout that matches isHeader.
     */
    protected View prepareViewQuestionInteger(
            QuestionInteger question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {
            QuestionIntegerViewHolder holder = new QuestionIntegerViewHolder();

            if (!question.isHeader()) {
                view = inflater.inflate(R.layout.list_item_number_field_w_buttons, parent, false);
                holder.bodyTV = (TextView) view.findViewById(R.id.listItemNumberTVQuestion);
                holder.answerNP = (NumberPicker) view.findViewById(R.id.listItemNumberPicker);
            } else {
                view = inflater.inflate(R.layout.list_item_header_w_qty, parent, false);

                holder.bodyTV = (TextView) view.findViewById(R.id.listItemTVArticle);
                holder.answerNP = (NumberPicker) view.findViewById(R.id.listItemNPQuantity);

                holder.bodyTV.setLongClickable(true);
                holder.bodyTV.setOnLongClickListener(onHeaderQuestionLongClickListener);
            }

            view.setTag(holder);
        }

        QuestionIntegerViewHolder holder = (QuestionIntegerViewHolder) view.getTag();

        holder.setQuestion(question);

        // To prevent onChangeListener to be thrown while processing number field
        holder.answerNP.setOnNumberChangeListener(null);

        // Negative or missing bounds become 0; for example, a min of -5 and a null max give a
        // range of 0 to 0. The absolute maximum is set only for a positive max.
        Integer min = holder.getQuestion().getMin();
        if (min != null && min < 0) {
            min = 0;
        }
        holder.answerNP.setMinimum(min != null ? min : 0);

        Integer max = holder.getQuestion().getMax();
        if (max != null && max < 0) {
            max = 0;
        }
        holder.answerNP.setMaximum(max != null ? max : 0);

        if (max != null && max > 0) {
            holder.answerNP.setAbsoluteMaximum(max);
        }


        Integer answer = question.getAnswer();
        if (answer != null) {
            holder.answerNP.setValue(answer);
            // The picker's stored value is read back and, if it differs from the requested value,
            // written into the question, so the answer matches what is displayed.
            Integer newAnswer = holder.answerNP.getValue();
            if (newAnswer != answer) {
                question.setAnswer(newAnswer);
            }
        } else {
            // NumberPicker doesn't do that by default
            holder.answerNP.setValue(-1);
        }

        if (question.isHeader()) {
            ItemGroup itemGroup = itemGroupMap.get(question.getItemId());
            holder.bodyTV.setText(Html.fromHtml(itemGroup.getNameHtml()));
            holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_list_text));

            if (question.isRequired() && !question.isDisabled()) {
                holder.bodyTV.setTextColor(context.getResources().getColor(R.color.color_visit_required_text));
            }

            int backVal = question.isMarked() ?
                    R.color.color_marked_background :
                    R.color.listHeader;

            view.setBackgroundColor(context.getResources().getColor(backVal));

        }

        // A disabled question shows an empty picker locked to the range 0 to 0; its stored answer
        // is not changed here.
        if (question.isDisabled()) {
            holder.answerNP.setMinimum(0);
            holder.answerNP.setMaximum(0);
            holder.answerNP.setValue(-1);
            holder.answerNP.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.answerNP.setEnabled(false);
        } else {
            holder.answerNP.setEnabled(true);
        }

        holder.answerNP.requestEditTextFocus(false); // Field loses focus after loading
        // Reattached last, so none of the programmatic changes above reach
        // onIntegerNumberChangedListener.
        holder.answerNP.setOnNumberChangeListener(onIntegerNumberChangedListener);

        return view;
    }


    protected static class QuestionIntegerViewHolder
            extends ViewHolderQuestion<QuestionInteger> {

        public NumberPicker answerNP;
    }


    /**
     * The edit text sits inside a frame under the row root, hence the two getParent calls to reach
     * the holder's tag.
     */
    protected OnTextChangeListener onTextChangedListener = new OnTextChangeListener() {

        @Override
        public void onTextChange(int Id, View view, String newString) {

            View itemView = (View) view.getParent().getParent();
            QuestionTextViewHolder holder = (QuestionTextViewHolder) itemView.getTag();

            setLastChangedQuestion(holder.getQuestion());

            if (!holder.getQuestion().isDisabled()) {
                holder.getQuestion().setAnswer(newString);
            }


            refreshValidationHighlight(itemView);

        }
    };


    /**
     * Binding runs in this order: title, listener detached, length limit, text, enabled state,
     * listener restored, then the dial action, which depends on the final enabled state.
     */
    protected View prepareViewQuestionText(
            QuestionText question,
            View view,
            ViewGroup parent
    ) {


        if (view == null) {

            view = inflater.inflate(R.layout.list_item_textfield_w_dialog, parent, false);

            QuestionTextViewHolder holder = new QuestionTextViewHolder();


            holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);

            holder.answerETD = (EditTextWithDialog) view.findViewById(R.id.listItemTextfieldETAnswer);

            holder.answerFRM = view.findViewById(R.id.listItemFrameETAnswer);
            holder.answerBTN = view.findViewById(R.id.listItemButtonETAnswer);

            holder.answerETD.setTag(Integer.valueOf(0));

            view.setTag(holder);
        }

        QuestionTextViewHolder holder = (QuestionTextViewHolder) view.getTag();

        holder.setQuestion(question);

        // Set hint with body
        holder.answerETD.setFieldTitle(holder.getQuestion().getBody());


        holder.answerETD.clearFocus();

        holder.answerETD.setOnTextChangeListener(null);

        Integer maxLength = holder.getQuestion().getMaxLength();

        if (maxLength != null) {
            holder.answerETD.setMaxLength(maxLength);
        }

        String answer = question.getAnswer();

        if (answer != null) {
            holder.answerETD.setTextOverride(answer);
        } else {
            holder.answerETD.setTextOverride("");
        }

        // A disabled field gets a zero length limit and empty text, so nothing is shown or typed;
        // a read-only field keeps its answer visible.
        if (question.isDisabled()) {
            holder.answerETD.setMaxLength(0);
            holder.answerETD.setTextOverride("");
            holder.answerETD.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.answerETD.setEnabled(false);
        } else {
            holder.answerETD.setEnabled(true);
        }


        holder.answerETD.setOnTextChangeListener(onTextChangedListener);

        preparePhoneDialerIfNeeded(holder, answer);

        return view;
    }


    /**
     * Answers that match the whole pattern get a long press that starts a call. An enabled field
     * takes the long press itself. A disabled field does not receive clicks, so a separate button
     * is shown and carries the long press instead.
     */
    private void preparePhoneDialerIfNeeded(QuestionTextViewHolder holder, String answer) {
        // matches requires the entire answer to fit the pattern, so any text around a number
        // prevents dialing.
        boolean shouldDial = answer != null && answer.matches("^((00|\\+)[1-9]\\d{1,2})? ?(\\d{3})?[- ]?(\\d{3})[- ]?(\\d{3})$");
        if (shouldDial) {
            View.OnLongClickListener listener = preparePhoneDialerListener(answer);
            if (holder.answerETD.isEnabled()) {
                holder.answerETD.setOnLongClickListener(listener);
                holder.answerBTN.setVisibility(View.GONE);
            } else {
                holder.answerBTN.setOnLongClickListener(listener);
                holder.answerBTN.setVisibility(View.VISIBLE);
            }
        } else {
            // A recycled row drops the dial action of the answer it showed before.
            holder.answerETD.setOnLongClickListener(null);
            holder.answerBTN.setVisibility(View.GONE);
        }
    }

    /**
     * ACTION_CALL places the call directly rather than opening the dialer, which the platform
     * allows only when the app holds the call permission.
     */
    private View.OnLongClickListener preparePhoneDialerListener(final String phoneNumber) {
        return new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                context.startActivity(callIntent);
                return true;
            }
        };
    }

    /**
     * answerBTN is the separate dial button, shown when a dialable answer sits in a field that is
     * not enabled.
     */
    protected static class QuestionTextViewHolder
            extends ViewHolderQuestion<QuestionText> {

        public EditTextWithDialog answerETD;
        public View answerFRM;
        public View answerBTN;
    }


    /**
     * Here the field's parent is the row root, unlike in the text layout. The answer is read from
     * the field's current text rather than from newString.
     */
    protected OnTextChangeListener onDecimalNumberChangedListener =
            new OnTextChangeListener() {

                @Override
                public void onTextChange(int Id, View view, String newString) {

                    View itemView = (View) view.getParent();

                    QuestionDecimalViewHolder holder = (QuestionDecimalViewHolder) itemView.getTag();

                    setLastChangedQuestion(holder.getQuestion());

                    if (!holder.getQuestion().isDisabled()) {
                        holder.getQuestion().setAnswer(holder.answerEET.getText().toString());
                    }


                    refreshValidationHighlight(itemView);
                }
            };


    /**
     * setNumeric and the tag are applied once, on inflation; recycled rows keep them.
     */
    protected View prepareViewQuestionDecimal(
            QuestionDecimal question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_textfield, parent, false);

            QuestionDecimalViewHolder holder = new QuestionDecimalViewHolder();

            holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);

            holder.answerEET = (ExtendedEditText) view.findViewById(R.id.listItemTextfieldETAnswer);

            holder.answerEET.setNumeric();

            holder.answerEET.setTag(Integer.valueOf(0));

            view.setTag(holder);
        }

        QuestionDecimalViewHolder holder = (QuestionDecimalViewHolder) view.getTag();

        holder.setQuestion(question);

        holder.answerEET.setOnTextChangeListener(null);

        String answer = holder.getQuestion().getAnswer();

        if (answer == null) {
            answer = "";
        }

        holder.answerEET.setTextOverride(answer);

        // The field is cleared while the listener is still detached, so the disabled question's
        // stored answer is not overwritten.
        if (question.isDisabled()) {
            holder.answerEET.setText("");
            holder.answerEET.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.answerEET.setEnabled(false);
        } else {
            holder.answerEET.setEnabled(true);
        }


        holder.answerEET.setOnTextChangeListener(onDecimalNumberChangedListener);

        return view;
    }

    protected static class QuestionDecimalViewHolder
            extends ViewHolderQuestion<QuestionDecimal> {

        public ExtendedEditText answerEET;
    }


    /**
     * The spinner's parent is the row root. The selected position is turned back into a dictionary
     * id through the spinner's DictionaryAdapter before it is stored, and the dependents of this
     * question are then re-evaluated.
     */
    protected AdapterView.OnItemSelectedListener onDictionaryChangedListener =
            new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(
                        AdapterView<?> parent,
                        View selectedItemView,
                        int position,
                        long id
                ) {

                    View view = (View) parent.getParent();

                    QuestionDictionaryViewHolder holder = (QuestionDictionaryViewHolder) view.getTag();

                    setLastChangedQuestion(holder.getQuestion());

                    Integer answer = ((DictionaryAdapter) parent.getAdapter()).getIdByPos(position);

                    QuestionDictionary question = holder.getQuestion();

                    if (!holder.getQuestion().isDisabled()) {
                        holder.getQuestion().setAnswer(answer);
                    }


                    refreshValidationHighlight(view);

                    if (question != null) {
                        checkTopAnswerDependancyForParent(question);
                    }
                }


                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };


    /**
     * A new DictionaryAdapter is created on every bind, since a recycled spinner may have shown a
     * different question's dictionary.
     */
    protected View prepareViewQuestionDictionary(
            QuestionDictionary question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_spinner_sel_list, parent, false);

            QuestionDictionaryViewHolder holder = new QuestionDictionaryViewHolder();

            holder.bodyTV = (TextView) view.findViewById(R.id.listItemNumberTVQuestion);

            holder.answerS = (Spinner) view.findViewById(R.id.listItemSpinnerSelectionList);

            view.setTag(holder);
        }

        QuestionDictionaryViewHolder holder = (QuestionDictionaryViewHolder) view.getTag();

        holder.setQuestion(question);

        // To prevent onItemSelectedListener to be thrown while processing spinner
        holder.answerS.setOnItemSelectedListener(null);

        DictionaryAdapter adapter = new DictionaryAdapter(
                context,
                holder.getQuestion().getDictionary()
        );

        holder.answerS.setAdapter(adapter);

        Integer answer = question.getAnswer();

        // getPosById turns the stored id into a spinner position; where a null or unknown id lands
        // is decided by DictionaryAdapter.
        int position = adapter.getPosById(answer);

        holder.answerS.setSelection(position);


        if (question.isDisabled()) {
            // Disabled questions display the first entry; their stored answer is not changed,
            // because the listener is still detached.
            holder.answerS.setSelection(0);
            holder.answerS.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.answerS.setEnabled(false);
        } else {
            holder.answerS.setEnabled(true);
        }


        // Restore spinner selection listener
        holder.answerS.setOnItemSelectedListener(onDictionaryChangedListener);

        return view;
    }

    protected static class QuestionDictionaryViewHolder
            extends ViewHolderQuestion<QuestionDictionary> {

        public Spinner answerS;
    }


    /**
     * The date field's parent is the row root. The answer comes from the field's parsed date, not
     * from the text argument, and is stored only for enabled questions.
     */
    protected OnTextChangeListener onDateChangedListener = new OnTextChangeListener() {

        @Override
        public void onTextChange(int Id, View view, String newString) {

            View itemView = (View) view.getParent();
            QuestionDateViewHolder holder = (QuestionDateViewHolder) itemView.getTag();

            setLastChangedQuestion(holder.getQuestion());

            LocalDate answer = holder.answerETD.getLocalDate();

            if (!holder.getQuestion().isDisabled()) {
                holder.getQuestion().setAnswer(answer);
            }

            refreshValidationHighlight(itemView);

        }
    };


    /**
     * Follows the same binding pattern as text questions: title from the body, listener detached,
     * date set from the answer, focus cleared, enabled state applied, listener restored.
     */
    protected View prepareViewQuestionDate(
            QuestionDate question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_textfield_date, parent, false);

            QuestionDateViewHolder holder = new QuestionDateViewHolder();

            holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);

            holder.answerETD = (EditTextDate) view.findViewById(R.id.listItemTextfieldETAnswer);

            holder.answerETD.setTag(Integer.valueOf(0));

            view.setTag(holder);
        }

        QuestionDateViewHolder holder = (QuestionDateViewHolder) view.getTag();

        holder.setQuestion(question);

        // Set hint with body
        holder.answerETD.setFieldTitle(holder.getQuestion().getBody());

        holder.answerETD.setOnTextChangeListener(null);

        holder.answerETD.setLocalDate(question.getAnswer());

        holder.answerETD.clearFocus();

        // Disabled questions show empty text; read-only ones keep their date but cannot edit it.
        if (question.isDisabled()) {
            holder.answerETD.setTextOverride("");
            holder.answerETD.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.answerETD.setEnabled(false);
        } else {
            holder.answerETD.setEnabled(true);
        }

        holder.answerETD.setOnTextChangeListener(onDateChangedListener);

        return view;
    }

    protected static class QuestionDateViewHolder
            extends ViewHolderQuestion<QuestionDate> {

        public EditTextDate answerETD;
    }


    /**
     * Works like the date listener, but reads the parsed time.
     */
    protected OnTextChangeListener onTimeChangedListener = new OnTextChangeListener() {

        @Override
        public void onTextChange(int id, View view, String newString) {

            View itemView = (View) view.getParent();
            QuestionTimeViewHolder holder = (QuestionTimeViewHolder) itemView.getTag();

            setLastChangedQuestion(holder.getQuestion());

            LocalTime answer = holder.answerETT.getLocalTime();

            if (!holder.getQuestion().isDisabled()) {
                holder.getQuestion().setAnswer(answer);
            }

            refreshValidationHighlight(itemView);

        }
    };


    /**
     * Mirrors the date binding, for LocalTime answers.
     */
    protected View prepareViewQuestionTime(
            QuestionTime question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {

            view = inflater.inflate(R.layout.list_item_textfield_time, parent, false);

            QuestionTimeViewHolder holder = new QuestionTimeViewHolder();

            holder.bodyTV = (TextView) view.findViewById(R.id.listItemTextfieldTVQuestion);

            holder.answerETT = (EditTextTime) view.findViewById(R.id.listItemTextfieldETAnswer);

            holder.answerETT.setTag(Integer.valueOf(0));

            view.setTag(holder);
        }

        QuestionTimeViewHolder holder = (QuestionTimeViewHolder) view.getTag();

        holder.setQuestion(question);

        // Set hint with body
        holder.answerETT.setFieldTitle(holder.getQuestion().getBody());

        holder.answerETT.setOnTextChangeListener(null);

        holder.answerETT.setLocalTime(question.getAnswer());

        holder.answerETT.clearFocus();

        if (question.isDisabled()) {
            holder.answerETT.setTextOverride("");
            holder.answerETT.setEnabled(false);
        } else if (question.isReadOnly()) {
            holder.answerETT.setEnabled(false);
        } else {
            holder.answerETT.setEnabled(true);
        }

        holder.answerETT.setOnTextChangeListener(onTimeChangedListener);

        return view;
    }

    protected static class QuestionTimeViewHolder
            extends ViewHolderQuestion<QuestionTime> {

        public EditTextTime answerETT;
    }


    /**
     * The edit button sits two levels below the row root. Photos are edited outside the adapter:
     * the request goes to the listener if one is set, and the highlight is refreshed against the
     * current photo count.
     */
    protected View.OnClickListener onEditPhotosListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            View itemView = (View) view.getParent().getParent();
            QuestionPhotoViewHolder holder = (QuestionPhotoViewHolder) itemView.getTag();

            QuestionPhoto question = holder.getQuestion();

            setLastChangedQuestion(question);

            if (questionPhotosRequestListener != null) {
                questionPhotosRequestListener.onRequestPhotosEdit(question);
            }

            refreshValidationHighlight(itemView);
        }
    };

    /**
     * The count text fills the question_photos_count format string with the number of photos; for
     * example, 2 photos fill its placeholder with 2.
     */
    protected View prepareViewQuestionPhoto(
            QuestionPhoto question,
            View view,
            ViewGroup parent
    ) {

        if (view == null) {
            view = inflater.inflate(R.layout.list_item_photos, parent, false);

            QuestionPhotoViewHolder holder = new QuestionPhotoViewHolder();

            holder.bodyTV = (TextView) view.findViewById(R.id.listItemTVQuestion);

            holder.photoCountTv = (TextView) view.findViewById(R.id.photoCountTV);

            holder.editPhotosBtn = (Button) view.findViewById(R.id.editPhotosBtn);

            view.setTag(holder);
        }

        QuestionPhotoViewHolder holder = (QuestionPhotoViewHolder) view.getTag();

        holder.setQuestion(question);

        holder.photoCountTv.setText(String.format(
                context.getResources().getString(R.string.question_photos_count),
                question.getPhotosCount()
        ));

        if (question.isDisabled()) {
            holder.photoCountTv.setText("");
            holder.editPhotosBtn.setEnabled(false);
        } else if (question.isReadOnly() && question.getIdReport() == 0) {
            holder.editPhotosBtn.setEnabled(false);
        } else {
            holder.editPhotosBtn.setEnabled(true);
        }

        // The same shared listener is set on every bind; it finds the question through the row
        // tag, so no per-row state is needed.
        holder.editPhotosBtn.setOnClickListener(onEditPhotosListener);

        return view;
    }

    protected static class QuestionPhotoViewHolder
            extends ViewHolderQuestion<QuestionPhoto> {

        public TextView photoCountTv;
        public Button editPhotosBtn;
    }
    
    /**
     * Implemented by the screen that opens the photo editor for a given photo question.
     */
    public interface QuestionPhotosRequestListener {
        public void onRequestPhotosEdit(QuestionPhoto questionPhoto);
    }


    /**
     * Its type of 2 marks header rows, which refreshValidationHighlight and refreshVisibleElements
     * skip.
     */
    protected static class HeaderViewHolder extends ViewHolder {

        public Header header;

        public TextView bodyTV;


        @Override
        public int getType() {
            return 2;
        }
    }

    public void setQuestionPhotosRequestListener(
            QuestionPhotosRequestListener questionPhotosRequestListener
    ) {
        this.questionPhotosRequestListener = questionPhotosRequestListener;
    }

    public void setItemGroupLongClickListener(ItemGroupLongClickListener itemGroupLongClickListener) {

        this.itemGroupLongClickListener = itemGroupLongClickListener;
    }


    /**
     * Convenience overload that wraps one item id in a list.
     */
    public void checkProductAvailabilityById(int itemId, int questionId) {
        List<Integer> ids = new ArrayList<>();
        ids.add(itemId);
        checkProductAvailabilityById(ids, questionId);
    }

    /**
     * Sets to yes the boolean question with this id in every item group whose item id is listed,
     * skipping disabled and read-only questions. It redraws only when at least one answer was set.
     * A null list and null ids are ignored.
     */
    public void checkProductAvailabilityById(List<Integer> itemIds, int questionId) {
        boolean itemChecked = false;

        if (itemIds != null) {
            for (Integer itemId : itemIds) {
                if (itemId != null) {
                    for (ItemGroup itemGroup : getItemGroupElements()) {
                        if (itemId.intValue() == itemGroup.getItemId()) {
                            for (Question question : itemGroup.getQuestions()) {
                                // find the boolean question with the given question id
                                if (question.getQuestionType() != Question.QUESTION_BOOLEAN || !(question instanceof QuestionBoolean)) {
                                    continue;
                                }

                                QuestionBoolean qB = (QuestionBoolean) question;
                                if (question.getId() == questionId && !qB.isDisabled() && !qB.isReadOnly()) {
                                    qB.setAnswer(true);
                                    itemChecked = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (itemChecked) {
            notifyDataSetChanged();
        }
    }

    /**
     * Falls back to an empty list when no form is set, so callers can iterate without a null
     * check.
     */
    private List<ItemGroup> getItemGroupElements() {
        if (form != null) {
            return form.getItemGroupElements();
        }
        return new ArrayList<>();
    }

}
