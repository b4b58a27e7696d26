/*
 * Runs ReadingLoader on a list that starts with readings 2 and 3. It checks which readings the
 * loader adds at each end and which index it reports to its callback. The loader changes the list
 * in place, so each later load sees the earlier additions.
 */
package it.fenletec.gea5.nav;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.fenletec.gea5.TestDevice;
import it.fenletec.gea5.common.reading.ReadingLoader;
import it.fenletec.gea5.db.ReadingsDAO;
import it.fenletec.gea5.db.entities.Lettura;

import static org.junit.Assert.assertEquals;

/** ReadingActivity's paging: at the list's ends the loader adds the neighbouring readings. */
@RunWith(RobolectricTestRunner.class)
public class NavReadingLoaderTest {
    /**
     * Holds the index that the latest load passed to the loader's callback.
     */
    private final int[] completed = new int[1];

    private List<Integer> load(ReadingLoader.Direction direction, List<Lettura> letture) {
        // TestDevice.idle lets the load and its callback finish before the list is read back as
        // ids.
        new ReadingLoader(RuntimeEnvironment.getApplication(), (d, idx) -> completed[0] = idx, 2).load(direction, letture);
        TestDevice.idle();
        List<Integer> ids = new ArrayList<>();
        for (Lettura l : letture)
            ids.add(l.lettura_id);
        return ids;
    }

    @Test
    public void addsTheReadingsBeyondEitherEndOnce() {
        NavTestSupport.readings();
        List<Lettura> letture = new ArrayList<>(Arrays.asList(ReadingsDAO.getLetturaById(2), ReadingsDAO.getLetturaById(3)));
        // The bottom load appends reading 4 and reports 1 to the callback.
        assertEquals(Arrays.asList(2, 3, 4), load(ReadingLoader.Direction.BOTTOM, letture));
        assertEquals(1, completed[0]);
        // The top load inserts two readings ahead, which shifts 2, 3, 4 to indices 2 to 4; the
        // callback then gets 2.
        assertEquals(Arrays.asList(2, 3, 4), load(ReadingLoader.Direction.TOP, letture).subList(2, 5));
        assertEquals(2, completed[0]);
        // A second bottom load adds nothing, so the size stays 5 and the callback gets 0.
        assertEquals(5, load(ReadingLoader.Direction.BOTTOM, letture).size());
        assertEquals(0, completed[0]);
    }
}
