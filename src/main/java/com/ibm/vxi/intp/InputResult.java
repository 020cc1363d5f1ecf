package com.ibm.vxi.intp;

/**
 * InputResult class: the input that a grammar took
 */
final class InputResult extends Result {

	private Node targetNode;
	private String utterance;
	private String inputmode;
	private Object interpretation;
	private float confidence;

	// set by a recognizer that records audio or reports marks
	String audioURI;
	long audioDuration;
	long audioSize;
	String markName;
	long markTime;

	/**
	 * @param targetNode the node that owns the grammar that took the input
	 * @param utterance the words or keys taken
	 * @param inputmode "voice" or "dtmf"
	 * @param interpretation the semantic interpretation
	 * @param confidence the confidence, 0.0 to 1.0
	 */
	InputResult(Node targetNode, String utterance, String inputmode, Object interpretation,
			float confidence) {
		this.targetNode = targetNode;
		this.utterance = utterance;
		this.inputmode = inputmode;
		this.interpretation = interpretation;
		this.confidence = confidence;
	}

	Node getTargetNode() {
		return targetNode;
	}

	String getUtterance() {
		return utterance;
	}

	String getInputmode() {
		return inputmode;
	}

	Object getSIResult() {
		return interpretation;
	}

	float getConfidence() {
		return confidence;
	}

	String getAudioURI() {
		return audioURI;
	}

	long getAudioDuration() {
		return audioDuration;
	}

	long getAudioSize() {
		return audioSize;
	}

	String getMarkName() {
		return markName;
	}

	long getMarkTime() {
		return markTime;
	}
}
