package com.allaren.ficc.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class IndexTabDataTest {

    @Test
    public void selectionReachesLabelAndIcon() {
        Application app = RuntimeEnvironment.getApplication();
        LinearLayout item = new LinearLayout(app);
        TextView label = new TextView(app);
        label.setId(1);
        ImageView icon = new ImageView(app);
        icon.setId(2);
        item.addView(label);
        item.addView(icon);
        IndexTabData tab = new IndexTabData(0, "home", item, 1, 2, v -> { });
        tab.setSelected(true);
        assertTrue(label.isSelected() && icon.isSelected());
        tab.setSelected(false);
        assertFalse(label.isSelected() || icon.isSelected());
    }
}
