package SelveVik;

/**
 * The separator of remote SFTP paths (draft-ietf-secsh-filexfer: "/"-separated, like POSIX), under
 * the names the SFTP classes use.
 */
class PathConstants
{
  public static final String PATH_SEPARATOR = "/";

  public static final String SEPARATOR = PATH_SEPARATOR;

  // Replacement for backslashes in a regular expression replaceAll: "/" has no special meaning there.
  public static final String BACKSLASH_REPLACEMENT = PATH_SEPARATOR;
}
