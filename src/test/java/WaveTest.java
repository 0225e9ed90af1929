import java.util.Arrays;

import org.junit.Test;

public class WaveTest {
    @Test
    public void aClearedWaveBringsTheNextAndAWaveOfTwelveReleasesAllTwelve() {
        Phone.toMainMenu();
        Phone.toBattle(4);
        // wave 7 of level 4 has twelve enemies; the castle holds while they come
        GameData.currentWave = 6;
        GameData.castleHp = 100;
        Arrays.fill(GameData.enemyAlive, false);
        Phone.waitFor("the wave of twelve", () -> GameData.currentWave == 7 && GameData.enemyAlive[11]);
        Phone.waitFor("the twelfth enemy on its way", () -> GameData.enemyMoving[11], 16000);
    }
}
