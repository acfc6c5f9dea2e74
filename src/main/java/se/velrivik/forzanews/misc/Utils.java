/*
 * Unrelated static helpers with no shared state. Each method stands alone: it either returns a
 * value computed from its arguments, sorts the given list in place, or shows a toast for a failed
 * request.
 */
package se.velrivik.forzanews.misc;

import android.content.Context;
import android.widget.Toast;

import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.velrivik.forzanews.R;
import se.velrivik.forzanews.model.ServerMessage;
import se.velrivik.forzanews.model.Team;
import se.velrivik.forzanews.model.Tournament;
import se.velrivik.forzanews.remote.ForzaNewsSpiceService;

public class Utils {
    /**
     * Returns -1 for null, so callers can tell a missing collection from an empty one.
     */
    public static int sizeOf(Collection<?> collection) {
        return collection != null ? collection.size() : -1;
    }

    /**
     * Whole calendar days from d1 to d2, negative when d2 is earlier. The time of day is ignored.
     */
    public static int daysBetween(Date d1, Date d2) {
        Calendar c = Calendar.getInstance();
        // d1 is copied into a new Calendar, so the Date arguments are never changed.
        c.setTimeInMillis(d1.getTime());
        // HOUR is the 12-hour field, so HOUR 0 together with AM means midnight.
        c.set(Calendar.AM_PM,Calendar.AM);
        // MILLISECOND is not cleared; the leftover of under a second is removed by the rounding
        // below.
        c.set(Calendar.SECOND,0);
        c.set(Calendar.MINUTE,0);
        c.set(Calendar.HOUR,0);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(d2.getTime());
        c2.set(Calendar.AM_PM,Calendar.AM);
        c2.set(Calendar.SECOND,0);
        c2.set(Calendar.MINUTE,0);
        c2.set(Calendar.HOUR,0);
        // Example: 3 March 23:50 and 5 March 00:10 both drop to midnight, 48 hours apart, giving
        // 2.
        if (!c.equals(c2)) {
            // Rounding absorbs 23- or 25-hour days around daylight-saving changes: 23h / 24h =
            // 0.96 rounds to 1.
            return (int)Math.round((double)(c2.getTimeInMillis()-c.getTimeInMillis())/(24D*60*60*1000L));
        }
        return 0;
    }



    /**
     * Picks a toast from the status code of the cause. Any other cause shows the generic error.
     */
    public static void showSpiceError(Context context, SpiceException e) {
        // Only a StatusCodeException cause carries a status code. Any other cause, including a
        // null one, goes to the last branch.
        if (e.getCause() != null && e.getCause() instanceof ForzaNewsSpiceService.StatusCodeException) {
            ForzaNewsSpiceService.StatusCodeException ex = (ForzaNewsSpiceService.StatusCodeException)e.getCause();
            if (ex.getStatusCode() == ForzaNewsSpiceService.Status.GONE) {
                Toast.makeText(context, R.string.outdated_api, Toast.LENGTH_LONG).show();
            }
            else {
                if (ex.getStatusCode() == ForzaNewsSpiceService.Status.SERVER_ERROR) {
                    Toast.makeText(context, R.string.server_error_string, Toast.LENGTH_SHORT).show();
                }
                else {
                    // This may be null, in which case only the generic toast below is shown and
                    // nothing is logged.
                    ServerMessage serverMessage = ex.getServerMessage();
                    // Only the "custom_message" reason shows the server's own text, in the device
                    // locale's language.
                    if (serverMessage != null && "custom_message".equals(serverMessage.getReason())) {
                        ForzaLogger.logError(serverMessage.getReason(), serverMessage.getMessage());
                        Toast.makeText(context,
                                serverMessage.getUserMessage(context.getResources().getConfiguration().locale.getLanguage()),
                                Toast.LENGTH_LONG)
                                .show();
                    }
                    else {
                        if (serverMessage != null) {
                            ForzaLogger.logError(serverMessage.getReason(), serverMessage.getMessage());
                        }
                        Toast.makeText(context, R.string.unknown_server_error, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
        else {
            // Shown short here, while the same text for an unmatched status code is shown long.
            Toast.makeText(context, R.string.unknown_server_error, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sorts the list in place. Example: country ids 5 and 3 put 5 first; within one country, level
     * 1 comes before level 2, and names break any remaining tie.
     */
    public static void sortTournaments(List<Tournament> tournaments) {
        Collections.sort(tournaments, new Comparator<Tournament>() {
            @Override
            public int compare(Tournament o1, Tournament o2) {
                // Sorts by country id descending, then by level and getName ascending. A null in
                // any of these throws NullPointerException.
                int result = o1.getCountryId().compareTo(o2.getCountryId()) * -1;
                if (result==0) {
                    result =  o1.getLevel().compareTo(o2.getLevel());
                }
                if (result==0) {
                    result = o1.getName().compareTo(o2.getName());
                }
                return result;
            }
        });
    }

    /**
     * Sorts the list in place, and a null name throws NullPointerException. Uppercase letters sort
     * before lowercase, so "Zeta" comes before "alpha".
     */
    public static void sortTeams(List<Team> teams) {
        Collections.sort(teams, new Comparator<Team>() {
            @Override
            public int compare(Team o1, Team o2) {
                // Case-sensitive String order on getName.
                return o1.getName().compareTo(o2.getName());
            }
        });
    }



}
