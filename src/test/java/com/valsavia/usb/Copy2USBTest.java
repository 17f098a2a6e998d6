package com.valsavia.usb;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.valsavia.usb.host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Copy2USBTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Activity page;
    private Copy2USB module;
    private Host.Callback events;

    @Before
    public void setUp() {
        page = Host.page();
        module = Host.uni(new Copy2USB(), page);
        events = new Host.Callback();
    }

    @After
    public void tearDown() {
        module.destroy();
    }

    @Test
    public void initAnswers200AndASecondInitReusesTheRegistration() {
        module.init(events);
        assertEquals(200, events.await(1).code());
        assertEquals("初始化", events.last().getString("message"));

        Host.Callback again = new Host.Callback();
        Host.uni(new Copy2USB(), page).init(again);
        assertEquals(200, again.await(1).code());
        assertEquals("初始化（复用已有实例）", again.last().getString("message"));
    }
}
