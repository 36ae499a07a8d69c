/*
 * Robolectric test that builds a ReportOptionLookupView with a null attribute set and adds three
 * ReportBean tokens by name. It checks that a second bean named North is not added, so only two
 * objects remain, with South second.
 */
package com.solledex.reportnow.widget;

import static org.junit.Assert.assertEquals;


import com.solledex.reportnow.beans.ReportBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReportOptionLookupViewTest {

    private static ReportBean bean(String name) {
        ReportBean bean = new ReportBean();
        bean.setName(name);
        return bean;
    }

    @Test
    public void tokensAreNamedBeansAndEqualOnesAreTakenOnce() {
        ReportOptionLookupView view = new ReportOptionLookupView(RuntimeEnvironment.getApplication(), null);
        view.addObjectSync(bean("North"));
        view.addObjectSync(bean("North"));
        view.addObjectSync(bean("South"));

        assertEquals(2, view.getObjects().size());
        assertEquals("South", view.getObjects().get(1).getName());
    }
}
