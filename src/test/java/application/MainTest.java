package application;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.Test;

import support.MainWindowTest;

class MainTest extends MainWindowTest {

	@Test
	void firstStartOpensTheSettingsView() {
		assertNotNull(lookup("#storeSystemCombo").query());
	}
}
