// Stand-in for the outside score service's SDK (its server can't be had here): it keeps the best score
// of each game id in a record store on the phone and shows the submitted score and the best in an Alert.
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class ScoreReporter {

	private Display display;
	private MIDlet app;

	public ScoreReporter(Display display, MIDlet app) {
		this.display = display;
		this.app = app;
	}

	public final void submit(int gameId, int score) {
		int best = score;
		try {
			RecordStore rs = RecordStore.openRecordStore("score" + gameId, true);
			if(rs.getNumRecords() > 0) {
				byte[] b = rs.getRecord(1);
				best = Math.max(score, (b[0] & 255) << 24 | (b[1] & 255) << 16 | (b[2] & 255) << 8 | b[3] & 255);
			}
			byte[] b = {(byte) (best >> 24), (byte) (best >> 16), (byte) (best >> 8), (byte) best};
			if(rs.getNumRecords() > 0) rs.setRecord(1, b, 0, 4);
			else rs.addRecord(b, 0, 4);
			rs.closeRecordStore();
		} catch(Exception e) {
			e.printStackTrace();
		}
		Alert a = new Alert(app.getAppProperty("MIDlet-Name"), "Score: " + score + "\nBest: " + best, null, AlertType.INFO);
		a.setTimeout(2000);
		display.setCurrent(a, display.getCurrent());
	}
}
