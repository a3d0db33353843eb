/*
 * Holds the download url, description and version read from a server reply with status 200.
 */
package unnamed;

class UpdateInfo
{
  String url;
  String description;
  String version;
}
