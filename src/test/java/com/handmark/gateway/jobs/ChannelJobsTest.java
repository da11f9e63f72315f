package com.handmark.gateway.jobs;

import static org.junit.Assert.assertTrue;

import androidhost.AppHost;
import androidhost.LaunchTest;

import com.handmark.gateway.ChannelDetails;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChannelJobsTest {
    AppHost host;

    @Before
    public void navigator() throws Exception {
        new LaunchTest().freshInstall();
        host = LaunchTest.launch();
    }

    @Test
    public void openAChannelFromTheDrawer() throws Exception {
        assertTrue(host.tap("Football"));
        host.settle();
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Late goal settles the derby"));
    }

    @Test
    public void openAStory() throws Exception {
        assertTrue(host.tap("Leaders meet for climate summit"));
        host.settle();
        assertTrue(host.top() instanceof ChannelDetails);
        List<String> texts = AppHost.visibleTexts(host.top());
        assertTrue(texts.toString(), texts.contains("Leaders meet for climate summit"));
    }
}
