package krc.app.jt.cloudtv.activity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.IptvStandIn;

/**
 * Tests of a class share one stand-in server that grants the device a plan; each test's
 * activities are destroyed after it.
 */
public abstract class WithStandIn {
    protected static IptvStandIn standIn;

    @BeforeClass
    public static void startServer() throws Exception {
        standIn = AppDriver.startStandIn();
        standIn.grantPlan(null);
    }

    @AfterClass
    public static void stopServer() {
        standIn.stop();
    }

    @After
    public void finishActivities() {
        AppDriver.finishAll();
    }
}
