/*
 * Photo question whose answer is an array of photo ids. Normalization turns an empty array into
 * null and rejects duplicate ids, so a stored answer is either null or non-empty and unique.
 * Validation checks the photo count against the min/max bounds, and in dynamic mode a given
 * minimum must be met exactly. isChanged compares arrays by content.
 */
package com.lorlavio.sfa.form.element.question;

import java.util.Arrays;

public class QuestionPhoto extends Question<int[]> {

    protected Integer minPhotos;
    protected Integer maxPhotos;

    /**
     * Set by setConstraints or setDynamic and read by doesAnswerFulfilConstraints.
     */
    public boolean isDynamic;

    public QuestionPhoto(int id, String body) {
        super(id, body);
    }

    public Integer getMinPhotos() {
        return minPhotos;
    }

    public Integer getMaxPhotos() {
        return maxPhotos;
    }

    /**
     * Traces: (2,5) stores both and leaves isDynamic as it was; (5,2) throws; (null,5) sets
     * isDynamic; (3,null) first sets it and then clears it.
     */
    public void setConstraints(Integer minPhotos, Integer maxPhotos) {
        if (minPhotos == null || maxPhotos == null) {
            isDynamic = true;
        } else if (minPhotos > maxPhotos)
            throw new IllegalArgumentException("MinPhotos value (" + minPhotos + ") can't be larger than maxPhotos value (" + maxPhotos + ").");

        if (minPhotos != null && maxPhotos == null)
            isDynamic = false;

        this.minPhotos = minPhotos;
        this.maxPhotos = maxPhotos;
    }

    public int getPhotosCount() {
        int[] photoIds = getAnswer();
        if (photoIds == null)
            return 0;

        return photoIds.length;
    }

    /**
     * Duplicates are found by sorting a copy, so the caller's order is kept; for example {4,1,4}
     * sorts to {1,4,4} and throws.
     */
    @Override
    protected int[] prepareAnswer(int[] photoIds) {
        if (photoIds == null)
            return null;

        if (photoIds.length == 0)
            return null;
        if (photoIds.length > 1) {
            int[] tmp = new int[photoIds.length];
            System.arraycopy(photoIds, 0, tmp, 0, photoIds.length);
            Arrays.sort(tmp);
            for (int i = 1; i < tmp.length; i++) {
                if (tmp[i] == tmp[i - 1])
                    throw new IllegalArgumentException("Duplicated id photo found (" + tmp[i] + ").");
            }
        }
        return photoIds;
    }

    @Override
    public boolean isChanged() {
        int[] answer = getAnswer();
        int[] initialAnswer = getInitialAnswer();

        if (answer == null) {
            return !(initialAnswer == null);
        }
        return !Arrays.equals(answer, initialAnswer);
    }

    @Override
    protected boolean doesAnswerFulfilConstraints() {
        Integer min = getMinPhotos();
        Integer max = getMaxPhotos();
        int[] uuids = getAnswer();
        int count = getPhotosCount();

        // In dynamic mode the minimum is an exact count: with min 2, both 3 photos and no photos
        // fail here.
        if (isDynamic && min != null && count != min) {
            return false;
        }

        // Otherwise an empty answer passes; a required empty question is already rejected in
        // isValid.
        if (uuids == null)
            return true;

        boolean validness = true;
        if (min != null) {
            validness = validness & count >= min;
        }
        if (max != null) {
            validness = validness & count <= max;
        }

        return validness;
    }

    /**
     * After prepareAnswer a stored answer is never empty, so this is true exactly when photos are
     * present.
     */
    @Override
    protected boolean isAnswerPositive() {
        int[] answer = getAnswer();
        if (answer == null)
            return false;

        return (answer.length > 0);
    }

    protected void setDynamic(Boolean dynamic) {
        this.isDynamic = dynamic;
    }

    @Override
    public int getQuestionType() {
        return QUESTION_PHOTO;
    }
}
