package com.ibm.vxi.intp;

/**
 * Gscope interface: an element whose children are active within its scope
 */
interface Gscope {

	/**
	 * Makes the children active for the scope type.
	 */
	void enterScope(IContext context, short type) throws CatchEvent;

	/**
	 * Ends what enterScope began.
	 */
	void exitScope(IContext context, short type) throws CatchEvent;
}
