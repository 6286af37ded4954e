/*
 * Installs a logging context on an MkvLogger for the lifetime of a try-with-resources block,
 * writing an entering message when constructed and a leaving message when closed. The constructor
 * saves the logger's current context and installs itself. Closing restores the saved context, so
 * nested blocks form a chain. Its toString joins its own label with the outer context's text, e.g.
 * "PyCall {2} KWCall {0}". Level and messages come from Builder, which defaults to MED, "Start"
 * and "End".
 */
package com.selvolix.tprm.mkv;

/**
 * Class to wrap log context installation and un-installation, allowing nested contexts
 *
 */
public class AutoLogContext implements AutoCloseable {
	public static class Builder {
		private int enteringAndLeavingLevel = MkvLogger.Level.MED;
		private String enteringMessage = "Start";
		private String leavingMessage = "End";
		
		public Builder() {
		}
		
		public AutoLogContext build(MkvLogger logger, Object logContext) {
			return new AutoLogContext(logger, logContext, this);
		}
		
		public Builder setEnteringAndLeavingLevel(int level) {
			this.enteringAndLeavingLevel = level; 
			return this;
		}
		
		public Builder setEnteringMessage(String enteringMessage) {
			this.enteringMessage = enteringMessage;
			return this;
		}

		public Builder setLeavingMessage(String leavingMessage) {
			this.leavingMessage = leavingMessage;
			return this;
		}
		
		public int getEnteringAndLeavingLevel() { 
			return enteringAndLeavingLevel; 
		}

		public String getLeavingMessage() { 
			return leavingMessage; 
		}

		public String getEnteringMessage() { 
			return enteringMessage; 
		}
	}

	private final MkvLogger logger;
	private Object previousLogContext;
	private final Object logContext;
	
	private Builder builder;
	
	public AutoLogContext(MkvLogger logger, Object logContext) {
		this(logger, logContext, new Builder());
	}

	public AutoLogContext(MkvLogger logger, Object logContext, Builder builder) {
		super();
		this.logger = logger;
		this.logContext = logContext;
		this.builder = builder;
		// Installation happens here, so constructing the object already changes the logger's
		// context, and it must be closed to put the old one back.
		install();
	}

	/* (non-Javadoc)
	 * @see java.lang.AutoCloseable#close()
	 */
	@Override
	public void close() {
		uninstall();
	}
	
	public void install() {
		this.previousLogContext = this.logger.getLogContext();
		// The logger holds this object rather than the bare label, so every message prefix comes
		// from toString and carries the whole outer chain.
		this.logger.setLogContext(this);
		this.logger.add(this.builder.getEnteringAndLeavingLevel(), this.builder.getEnteringMessage());
	}
	
	public void uninstall() {
		// Only the innermost context undoes itself: if another context was installed later and is
		// still current, this call logs nothing and changes nothing, and a second close is
		// likewise a no-op.
		if(this.logger.getLogContext() == this) {
			this.logger.add(this.builder.getEnteringAndLeavingLevel(), this.builder.getLeavingMessage());
			this.logger.setLogContext(this.previousLogContext);
			this.previousLogContext = null;
		}
	}
	
	public MkvLogger getLogger() {
		return this.logger;
	}
	
	public String toString() {
		String context = this.logContext.toString();
		if(this.previousLogContext != null) {
			context = context + " " + this.previousLogContext.toString();
		}
		return context;
	}
}
