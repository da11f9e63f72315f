package com.handmark.gateway.jobs;

import androidhost.AppHost;
import androidhost.LaunchTest;

import java.util.List;

import org.junit.Before;

/** Jobs that start from the navigator after a first launch. */
abstract class NavigatorJobs {
    AppHost host;

    @Before
    public void navigator() throws Exception {
        new LaunchTest().freshInstall();
        host = LaunchTest.launch();
    }

    List<String> texts() {
        return AppHost.visibleTexts(host.top());
    }
}
