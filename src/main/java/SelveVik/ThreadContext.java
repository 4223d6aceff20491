/*
 * Holds one SessionContext per thread in a ThreadLocal whose initial value is null, so current()
 * returns null until one is set.
 */
package SelveVik;

public final class ThreadContext {

	private static ContextLocal local = new ContextLocal();
	
	public static SessionContext current(){
		return (SessionContext) local.get();
	}
	
	static class ContextLocal extends ThreadLocal{

		private ContextLocal() {
		}

		@Override
		public Object initialValue() {
			return null;
		}
		
	}
}
