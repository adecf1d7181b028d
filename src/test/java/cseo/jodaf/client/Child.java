package cseo.jodaf.client;

import java.util.Arrays;

/** The main class of a test's child JVM: runs one scenario (a static method of a test class). */
public class Child {
	public static void main(String[] args) throws Exception {
		Thread watchdog = new Thread(new Runnable() { public void run() {
			try { Thread.sleep(150000); } catch (InterruptedException e) { return; }
			System.out.println("Scenario timed out; showing: " + Ui.titles());
			Runtime.getRuntime().halt(3);
		}});
		watchdog.setDaemon(true);
		watchdog.start();
		try {
			Class.forName(args[0]).getMethod(args[1], String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 2, args.length));
		}
		catch (Throwable t) {
			(t.getCause() != null ? t.getCause() : t).printStackTrace(System.out);
			Runtime.getRuntime().halt(1);
		}
		System.out.println("Scenario done.");
		Runtime.getRuntime().halt(0);
	}
}
