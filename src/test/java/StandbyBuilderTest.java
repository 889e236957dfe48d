/*
 * Checks that doFilenameConvert leaves a path alone while the conversion setting is null or blank,
 * and otherwise swaps the first part of the pair for the second.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StandbyBuilderTest {
	@Test
	void doFilenameConvertReplacesThePatternOnlyWhenOneIsSet() {
		StandbyBuilder.filenameConvert = null;
		assertEquals("/u01/oradata/system01.dbf", StandbyBuilder.doFilenameConvert("/u01/oradata/system01.dbf"));
		// A value of only spaces counts as unset, just as null does.
		StandbyBuilder.filenameConvert = "  ";
		assertEquals("/u01/oradata/system01.dbf", StandbyBuilder.doFilenameConvert("/u01/oradata/system01.dbf"));
		StandbyBuilder.filenameConvert = "/u01/,/u02/";
		assertEquals("/u02/oradata/system01.dbf", StandbyBuilder.doFilenameConvert("/u01/oradata/system01.dbf"));
	}
}
