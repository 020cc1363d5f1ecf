package com.ibm.vxi.intp;

/**
 * IContext interface: the context that the elements run against
 */
interface IContext {

	/**
	 * Returns the ECMAScript scope.
	 */
	VarScope getScope();

	/**
	 * Grammars active now take no input until enableGrammars.
	 */
	void disableGrammars();

	/**
	 * Ends disableGrammars.
	 */
	void enableGrammars();

	/**
	 * Collects input for node through the active grammars; throws the
	 * "noinput" or "nomatch" event.
	 */
	Result collectInput(Node node) throws CatchEvent;

	/**
	 * Sets application.lastresult$ from the result.
	 */
	void setApplicationLastResult(InputResult result);

	/**
	 * Makes the grammar active for input, after those active already.
	 */
	void activateGrammar(Egrammar grammar);

	/**
	 * Makes the grammar inactive.
	 */
	void deactivateGrammar(Egrammar grammar);
}
