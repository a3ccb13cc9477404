package launch;

import org.robolectric.annotation.Config;

/** The start command on a tablet (README): StartApp's launcher and steps on a large landscape screen. */
@Config(qualifiers = "xlarge-land")
public class StartTablet extends StartApp {
}
