/*
 * Integer ids of string resources. They are passed to Context.getString and to AlertDialog.Builder
 * for the update, error and low-space texts.
 */
package unnamed;

public final class ResourceStrings
{
  public static final int app_name = 2131034112;
  public static final int text_external_storage_unavailable = 2131034115;
  public static final int insufficient_space_title = 2131034116;
  public static final int insufficient_space_message = 2131034117;
  public static final int title_software_update_available = 2131034113;
  public static final int title_error = 2131034114;
  public static final int unhandled_error_message = 2131034118;
}
