package SelveVik;

/**
 * Checks an operation against the permission bits that the ProviderPermissions and readonly
 * settings leave on a connection (all bits are set when neither restricts anything).
 */
final class OperationPermissions {
  private OperationPermissions() {
  }

  static boolean isAllowed(CacheConnectionBase connection, int flag) {
    return (connection.getPort() & flag) == flag;
  }

  static void check(CacheConnectionBase connection, int flag, String operation) throws ErrorChainException {
    if (!isAllowed(connection, flag)) {
      throw ErrorBuilder.create(ErrorCategory.STMT, "The operation {0} is not permitted on this connection.", new Object[] { operation });
    }
  }
}
