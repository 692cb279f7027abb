/*
 * Checks how I18NUtil edits, resets, replaces and reads translations kept in per-locale properties
 * files under server.home/i18n. Texts live at a common level (helpdesk -1) and per portal, and
 * SDResourceBundle then shows them for the current portal in MDHThreadLocal. Edits are also
 * written to SystemLog and AdminAuditHistory, so each test clears those tables and the custom
 * files first.
 */
package com.adventnet.servicedesk.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adventnet.servicedesk.TestData;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;

public class I18NUtilTest {

	/**
	 * Key whose product French text is Remarque importante and English text Important Note.
	 */
	private static final String NOTE = "sdp.reports.importantNote";
	private final I18NUtil i18n = I18NUtil.getInstance();
	private final File i18nDir = new File(System.getProperty("server.home"), "i18n");

	@Before
	public void clean() throws Exception {
		// Custom files carry _common in their names; deleting them gives every test the product
		// texts.
		for (File file : i18nDir.listFiles((dir, name) -> name.contains("_common"))) {
			file.delete();
		}
		// Portal 5, it, is the default and portal 6, hr, is not. ar_SA is removed so the language
		// list test can add it.
		TestData.sql("DELETE FROM HelpdeskDetails", "DELETE FROM SystemLog", "DELETE FROM AdminAuditHistory", "DELETE FROM GlobalConfig",
				"DELETE FROM LanguageDetails WHERE LOCALE = 'ar_SA'",
				"INSERT INTO HelpdeskDetails (HELPDESKID, SHORTNAME, ISDEFAULT) VALUES (5, 'it', TRUE), (6, 'hr', FALSE)");
		MDHThreadLocal.remove();
		// Bundles read the current portal from the thread-local, so portal 5 is chosen right after
		// clearing it.
		MDHThreadLocal.setHelpdeskId(5L);
	}

	private static String bundleText(String key) throws Exception {
		// A French bundle for the current portal.
		return new SDResourceBundle(Locale.FRANCE).getString(key);
	}

	@Test
	public void modifiedTranslationIsCleanedStoredShownAndLogged() throws Exception {
		// The script element is removed, and the cleaned text is returned and stored for portal 5.
		assertEquals("<b>Note</b>", i18n.modifyI18nProp(NOTE, "<b>Note</b><script>steal()</script>", "fr_FR", 5L));
		assertEquals("<b>Note</b>", bundleText(NOTE));
		assertEquals("Sie sind nicht berechtigt, diese Seite aufzurufen.", new SDResourceBundle(Locale.GERMANY).getString("sdp.common.header.autherror"));
		MDHThreadLocal.setHelpdeskId(6L);
		// Portal 6 has no edit, so it sees the product text.
		assertEquals("Remarque importante", bundleText(NOTE));
		// A key with no French text falls back to English.
		assertEquals("Too many attempts. Your address is blocked for a while.", bundleText("sdp.security.toomany.attempt.blocked"));
		// The old value is logged as null because there was no custom text before.
		assertEquals("Translations Updated for " + NOTE + " from null to <b>Note</b>.", TestData.value("SELECT MESSAGE FROM SystemLog"));

		// Cleaning this value leaves nothing, so it is refused, and neither the stored text nor
		// the log changes.
		try {
			i18n.modifyI18nProp(NOTE, "<script>steal()</script>", "fr_FR", 5L);
			fail("a value that cleaning leaves blank is refused");
		} catch (Exception expected) {
			assertEquals("<b>Note</b>", i18n.getCustomProps("fr_FR", 5L).getProperty(NOTE));
			assertEquals(1L, TestData.value("SELECT COUNT(*) FROM SystemLog"));
		}

		File unreadable = new File(i18nDir, "ApplicationResources_fr_FR_common_6.properties");
		Files.writeString(unreadable.toPath(), "sdp.language.german=Mine\nbroken=\\u00\n");
		try {
			i18n.modifyI18nProp(NOTE, "Autre", "fr_FR", 6L);
			fail("a file that cannot be read is not written over");
		} catch (IllegalStateException expected) {
			assertEquals("sdp.language.german=Mine\nbroken=\\u00\n", Files.readString(unreadable.toPath()));
		}
	}

	@Test
	public void resetFallsBackToTheCommonThenTheProductText() throws Exception {
		// Helpdesk -1 writes the common text shared by all portals; portal 5 then overrides it.
		i18n.modifyI18nProp(NOTE, "Commun", "fr_FR", -1L);
		i18n.modifyI18nProp(NOTE, "Portail", "fr_FR", 5L);
		assertEquals("Portail", bundleText(NOTE));
		// Resetting a portal's text returns what is then shown, the common text; resetting the
		// common text returns the product text.
		assertEquals("Commun", i18n.resetI18nProp(NOTE, "fr_FR", 5L));
		assertEquals("Commun", bundleText(NOTE));
		assertEquals("Remarque importante", i18n.resetI18nProp(NOTE, "fr_FR", -1L));
		assertEquals("Remarque importante", bundleText(NOTE));
	}

	@Test
	public void replaceChangesSeveralKeysAndAuditsWhatUsersSaw() throws Exception {
		i18n.modifyI18nProp("sdp.language.english", "Anglais du portail", "fr_FR", 5L);
		// Replacement is case-sensitive: only the capital A changes, so Anglais du portail becomes
		// Xnglais du portail and Allemand becomes Xllemand.
		i18n.replaceI18nProps("A", "X", new String[] { "sdp.language.english", "sdp.language.german" }, "fr_FR", 5L);
		assertEquals("Xnglais du portail", bundleText("sdp.language.english"));
		assertEquals("Xllemand", bundleText("sdp.language.german"));
		// There is one audit row per key, with the locale lower-cased as fr_fr. The old value is
		// what portal 5 showed: the custom English label and the product German label.
		assertEquals(2L, TestData.value("SELECT COUNT(*) FROM AdminAuditHistory WHERE FIELD = 'fr_fr' AND OPERATION = 'edit' AND ENTITY = 'translation'"));
		assertEquals("Anglais du portail", TestData.value("SELECT OLDVALUE FROM AdminAuditHistory WHERE NEWVALUE = 'Xnglais du portail'"));
		assertEquals("Allemand", TestData.value("SELECT OLDVALUE FROM AdminAuditHistory WHERE NEWVALUE = 'Xllemand'"));
	}

	@Test
	public void propsAreReadPerLanguageLevelAndPortal() throws Exception {
		i18n.modifyI18nProp(NOTE, "Commun", "fr_FR", -1L);
		i18n.modifyI18nProp("sdp.language.english", "A", "fr_FR", 6L);
		i18n.modifyI18nProp("sdp.language.german", "B", "fr_FR", 6L);
		// English and product French ignore custom texts, and passing true adds the common texts.
		// Custom props and the edit count are per portal, so portal 5 counts 0.
		assertEquals("Important Note", i18n.getEnglishProps().getProperty(NOTE));
		assertEquals("Remarque importante", i18n.getLanguageProps("fr_FR", false).getProperty(NOTE));
		assertEquals("Commun", i18n.getLanguageProps("fr_FR", true).getProperty(NOTE));
		assertEquals("B", i18n.getCustomProps("fr_FR", 6L).getProperty("sdp.language.german"));
		assertEquals(2, i18n.getMyModifCount("fr_FR", 6L));
		assertEquals(0, i18n.getMyModifCount("fr_FR", 5L));
	}

	@Test
	public void supportedLanguagesListEnglishFirstOrTheAllowedOnes() throws Exception {
		TestData.sql("INSERT INTO LanguageDetails VALUES ('Arabic', 'ar_SA', 'sdp.language.arabic')");
		// English comes first, and the inserted ar_SA row appears with the other languages.
		assertEquals("[en_US, ar_SA, fr_FR, de_DE]", i18n.getSupportedLanguages().keySet().toString());
		assertEquals("sdp.language.french", i18n.getSupportedLanguages().get("fr_FR"));
		// With rebranding on, the list becomes exactly ALLOWED_LANGUAGES in its order, without
		// English.
		TestData.sql("INSERT INTO GlobalConfig VALUES ('PortalSettings', 'REBRAND', 'true'), ('PortalSettings', 'ALLOWED_LANGUAGES', 'fr_FR,de_DE')");
		assertEquals("[fr_FR, de_DE]", i18n.getSupportedLanguages().keySet().toString());
	}

	@Test
	public void customLocaleFollowsTheSetup() throws Exception {
		// The variant is common_ followed by the portal id, or just common for -1.
		assertEquals("common_7", i18n.getCustomLocale(Locale.FRANCE, 7L).getVariant());
		assertEquals("common", i18n.getCustomLocale(Locale.FRANCE, -1L).getVariant());
		// Once 5 is the only portal, even id 7 gives the variant common_5.
		TestData.sql("DELETE FROM HelpdeskDetails WHERE HELPDESKID = 6");
		assertEquals(new Locale("fr", "FR", "common_5"), i18n.getCustomLocale(Locale.FRANCE, 7L));
	}

	@Test
	public void settingsFieldNamesAndScriptsFileAnswerAsCoded() throws Exception {
		// RTL is on unless the PortalSettings row turns it off.
		assertTrue(i18n.isRTLEnabled());
		TestData.sql("INSERT INTO GlobalConfig VALUES ('PortalSettings', 'RTL_ENABLED', 'false')");
		assertFalse(i18n.isRTLEnabled());

		assertEquals("Subject", I18NUtil.getI18NFieldName("request", "subject"));
		// An unknown field name comes back as it was given.
		assertEquals("nosuch", I18NUtil.getI18NFieldName("request", "nosuch"));

		File scripts = new File(System.getProperty("server.home"), "custom/scripts/CustomScripts.js");
		scripts.delete();
		// The scripts file is created with a header comment when absent and left as it is when it
		// exists.
		i18n.addCustomScriptsFile();
		assertEquals("/* File Used for Custom JavaScripts*/", Files.readString(scripts.toPath()));
		Files.writeString(scripts.toPath(), "mine();");
		i18n.addCustomScriptsFile();
		assertEquals("mine();", Files.readString(scripts.toPath()));
	}
}
