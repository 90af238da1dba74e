package com.sellenex.crashdoctor.analyze;

import com.sellenex.crashdoctor.model.DiagnosisResult;

/**
 * A diagnosis produced by one analyzer, with a transient score used only to rank candidates
 * against each other.
 */
public record DiagnosisCandidate(DiagnosisResult result, int score) {}
