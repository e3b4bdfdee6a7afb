package com.yarmobile.ui;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NumberPickerTest {

    @Test
    public void limitsAsTheDocumentAndOrderLinesUseThem() {
        NumberPicker picker = new NumberPicker(RuntimeEnvironment.getApplication(), null);
        final List<int[]> changes = new ArrayList<>();
        picker.setTag(3);
        picker.setOnNumberChangeListener(new OnNumberChangeListener() {
            @Override
            public void onNumberChanged(View view, int tag, int value) {
                changes.add(new int[]{tag, value});
            }
        });

        // a maximum of 0 is no limit, and setValue tells no one
        picker.setValue(1000);
        assertEquals(1000, picker.getValue());
        assertEquals(0, changes.size());

        // the available quantity caps the value, also when typed
        picker.setAbsoluteMaximum(5);
        picker.setValue(8);
        assertEquals(5, picker.getValue());
        EditText field = (EditText) picker.getChildAt(1);
        field.setText("9");
        assertEquals(5, picker.getValue());
        assertEquals(3, changes.get(0)[0]);
        assertEquals(5, changes.get(0)[1]);

        // an empty field is -1; minus from empty starts at the minimum
        field.setText("");
        assertEquals(-1, changes.get(changes.size() - 1)[1]);
        picker.getChildAt(0).performClick();
        assertEquals(0, picker.getValue());

        // a new maximum lifts the old cap
        picker.setMaximum(0);
        picker.setValue(50);
        assertEquals(50, picker.getValue());
    }
}
