/*
 * STAND-IN for the speech and DTMF recognizer, which is a device that this
 * project does not hold.  It takes typed lines instead of speech and keys.
 */
package com.ibm.vxi.intp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

/**
 * Recognizer class: reads one typed line for each input.  A line of DTMF
 * keys only (0-9, *, #) goes to the first DTMF grammar, any other line to
 * the first voice grammar; the utterance and the interpretation are the
 * line, the confidence 1.0.
 */
final class Recognizer {

	private BufferedReader input;

	Recognizer(InputStream in) {
		input = new BufferedReader(new InputStreamReader(in));
	}

	/**
	 * Takes the next line through the first of the grammars of its mode;
	 * throws "noinput" for an empty line or the end of input, "nomatch"
	 * when no grammar of its mode is given.
	 */
	InputResult recognize(List grammars) throws CatchEvent {
		String line;
		try {
			line = input.readLine();
		} catch (IOException e) {
			line = null;
		}
		if (line == null || line.length() == 0)
			throw new CatchEvent("noinput");

		short mode = line.matches("[0-9*#]+") ? (short) 10 : (short) 9;
		for (int i = 0; i < grammars.size(); i++) {
			Egrammar grammar = (Egrammar) grammars.get(i);
			if (grammar.mode == mode)
				return new InputResult(grammar.owner, line, (mode == 10) ? "dtmf" : "voice", line,
						1.0f);
		}
		throw new CatchEvent("nomatch");
	}
}
