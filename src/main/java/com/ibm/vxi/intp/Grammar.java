package com.ibm.vxi.intp;

/**
 * Grammar interface: a grammar that its scope makes active for input
 */
interface Grammar {

	/**
	 * Makes the grammar active for input on behalf of owner.
	 */
	void addScopedGrammars(IContext context, Node owner);

	/**
	 * Ends what addScopedGrammars began.
	 */
	void removeScopedGrammars(IContext context);
}
