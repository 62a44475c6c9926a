package com.android.qwx.qxim;

/**
 * The application under Robolectric (found by its name, "Test" + the manifest's application class):
 * before the app starts, a new stand-in server (the seed's state) runs on this machine and the
 * app's stored API base points at it, as a user's company setting would, so no run reaches the
 * hosts the code names; and the static state a new process would start without is cleared
 * (Robolectric keeps one JVM for all tests).
 */
public class TestQXIMApplication extends QXIMApplication {
  @Override
  public void onCreate() {
    try {
      AppTestBase.resetProcessState();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    AppTestBase.newServer();
    AppTestBase.pointAtServer(this);
    // Retrofit picks its platform once from java.vm.name: on a device ("Dalvik") it answers on the
    // main thread, as the app's callbacks expect.
    String vm = System.getProperty("java.vm.name");
    System.setProperty("java.vm.name", "Dalvik");
    try {
      Class.forName("retrofit2.Platform", true, getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    } finally {
      System.setProperty("java.vm.name", vm);
    }
    super.onCreate();
  }
}
