package unnamed;

/* forward stub, see README.txt */
public final class TaskListScreen {
  static TaskListScreen instance2;
  public static String[] itemNames = null;
  public final void updateLayout(boolean flag) { }
}
