package com.lorlavio.sfa.form;

/**
 * Names the photo collection of a photo question, the way the server names it:
 * prefix_question_item, where the item is 0 for questions without one.
 */
public final class QuestionPhotoHelper {

    private QuestionPhotoHelper() {
    }

    public static String generateCollectionName(int questionId, Integer itemId, int formType) {
        String prefix;
        switch (formType) {
            case FormFragment.DATA_PRODUCTS:
                prefix = "products_";
                break;
            case FormFragment.DATA_GRATIS:
                prefix = "gratis_";
                break;
            case FormFragment.DATA_POS:
                prefix = "pos_";
                break;
            case FormFragment.DATA_LOCALIZATION:
                prefix = "localization_";
                break;
            case FormFragment.DATA_CLOSED_LOCALIZATION:
                prefix = "closed_";
                break;
            default:
                prefix = "questions_";
                break;
        }
        return prefix + questionId + "_" + (itemId != null ? itemId : 0);
    }
}
