package androidx.navigation.common;

public final class R {

  private R() {
  }

  public static final class attr {

    public static final int action=0x7f030002;
    public static final int argType=0x7f030048;
    public static final int destination=0x7f03014c;
    public static final int enterAnim=0x7f03018e;
    public static final int exitAnim=0x7f030196;
    public static final int launchSingleTop=0x7f03022b;
    public static final int mimeType=0x7f030318;
    public static final int nullable=0x7f03034c;
    public static final int popEnterAnim=0x7f030376;
    public static final int popExitAnim=0x7f030377;
    public static final int popUpTo=0x7f030378;
    public static final int popUpToInclusive=0x7f030379;
    public static final int popUpToSaveState=0x7f03037a;
    public static final int restoreState=0x7f03039f;
    public static final int route=0x7f0303a6;
    public static final int startDestination=0x7f0303e4;
    public static final int uri=0x7f030495;

    private attr() {
    }
  }


  public static final class styleable {

    public static final int NavAction_android_id = 0;
    public static final int NavAction_destination = 1;
    public static final int NavAction_enterAnim = 2;
    public static final int NavAction_exitAnim = 3;
    public static final int NavAction_launchSingleTop = 4;
    public static final int NavAction_popEnterAnim = 5;
    public static final int NavAction_popExitAnim = 6;
    public static final int NavAction_popUpTo = 7;
    public static final int NavAction_popUpToInclusive = 8;
    public static final int NavAction_popUpToSaveState = 9;
    public static final int NavAction_restoreState = 10;
    public static final int NavArgument_android_defaultValue = 1;
    public static final int NavArgument_android_name = 0;
    public static final int NavArgument_argType = 2;
    public static final int NavArgument_nullable = 3;
    public static final int NavDeepLink_action = 1;
    public static final int NavDeepLink_android_autoVerify = 0;
    public static final int NavDeepLink_mimeType = 2;
    public static final int NavDeepLink_uri = 3;
    public static final int NavGraphNavigator_startDestination = 0;
    public static final int Navigator_android_id = 1;
    public static final int Navigator_android_label = 0;
    public static final int Navigator_route = 2;
    public static final int[] NavAction=new int[]{16842960,2130903372,2130903438,2130903446,2130903595,2130903926,2130903927,2130903928,2130903929,2130903930,2130903967};
    public static final int[] NavArgument=new int[]{16842755,16843245,2130903112,2130903884};
    public static final int[] NavDeepLink=new int[]{16844014,2130903042,2130903832,2130904213};
    public static final int[] NavGraphNavigator=new int[]{2130904036};
    public static final int[] Navigator=new int[]{16842753,16842960,2130903974};

    private styleable() {
    }
  }
}
