/*
 * Checks that AssertionException takes its message from a label keyed by the error code and
 * appends the detail argument to a known label. It also checks that the cause is kept, and that a
 * code with no label falls back to the bare code even when a detail is given.
 */
package com.raltafen.clm.tools.assertion;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class AssertionExceptionTest {

	@Test
	void labelComesFromTheBundleAndAnUnknownCodeGivesTheCode() {
		IllegalStateException cause = new IllegalStateException("boom");
		AssertionException e = new AssertionException("TOOLS_ASS_000", cause, "boom");

		assertEquals("TOOLS_ASS_000", e.getCode());
		assertEquals("Erreur technique lors de la construction de l'assertion : boom", e.getMessage());
		assertSame(cause, e.getCause());
		assertEquals("La carte CPS n'appartient pas à l'appelant", new AssertionException("TOOLS_ASS_001").getMessage());
		assertEquals("TOOLS_ASS_999", new AssertionException("TOOLS_ASS_999", "x").getMessage());
		assertEquals("TOOLS_ASS_999", AssertionException.getErrorLabel("TOOLS_ASS_999"));
	}
}
