package ro.peldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		backend = AppHost.start();
	}

	@After
	public void tearDown() {
		backend.stop();
	}

	@Test
	public void startsWithEightPagesOfCovers() {
		AppHost.installedAndAllowed();
		MainMenu menu = AppHost.launch(MainMenu.class).get();
		ViewPager pager = menu.findViewById(R.id.menuViewPager);
		assertEquals(8, pager.getAdapter().getCount());
		assertNotNull(menu.findViewById(R.id.imageStoryOverlayer5));
	}
}
