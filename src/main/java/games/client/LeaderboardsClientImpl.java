/*
 * Implements LeaderboardsClient by turning each request into a call object and passing it to the
 * shared GamesApiHandle, whose execute supplies the returned Task. Shorter overloads fill in -1 or
 * false for missing arguments and then delegate to the fullest form. Each submitScore and its
 * submitScoreImmediate counterpart build the same call object; the plain variants only drop the
 * Task.
 */
package games.client;

import calls.StaticCalls;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.internal.ads.hz0;
import com.google.android.gms.tasks.Task;

public final class LeaderboardsClientImpl implements LeaderboardsClient {
  public final GamesApiHandle client;

  public LeaderboardsClientImpl(GamesApiHandle client) {
    this.client = client;
  }

  @Override
  public final Task getAllLeaderboardsIntent() {
    return client.execute(StaticCalls.ALL_LEADERBOARDS_INTENT);
  }

  @Override
  public final Task getLeaderboardIntent(String leaderboardId) {
    // Missing arguments become -1, so getLeaderboardIntent("x") becomes new LeaderboardCall(-1,
    // -1, 0, "x").
    return getLeaderboardIntent(leaderboardId, -1, -1);
  }

  @Override
  public final Task getLeaderboardIntent(String leaderboardId, int timeSpan) {
    return getLeaderboardIntent(leaderboardId, timeSpan, -1);
  }

  @Override
  public final Task getLeaderboardIntent(String leaderboardId, int timeSpan, int listCollection) {
    // LeaderboardCall takes span, collection, a mode number, then the id, which is not the
    // method's parameter order. Mode 0 here and mode 3 in loadCurrentPlayerLeaderboardScore are
    // the only difference between the two requests.
    final LeaderboardCall call = new LeaderboardCall(timeSpan, listCollection, 0, leaderboardId);
    return client.execute(call);
  }

  @Override
  public final Task loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
    final LeaderboardCall call = new LeaderboardCall(span, leaderboardCollection, 3, leaderboardId);
    return client.execute(call);
  }

  @Override
  public final Task loadLeaderboardMetadata(String leaderboardId, boolean forceReload) {
    // The 4 passed between the id and the flag picks this request inside FlaggedServiceCall; other
    // call types use their own numbers.
    final FlaggedServiceCall flaggedServiceCall = new FlaggedServiceCall
      (leaderboardId, 4, forceReload);
    return client.execute(flaggedServiceCall);
  }

  @Override
  public final Task loadLeaderboardMetadata(final boolean forceReload) {
    // Unlike the overload above, no leaderboard id is sent, only the reload flag and the number 6.
    return client.execute(new com.google.android.gms.internal.play_billing.a_2(forceReload, 6));
  }

  @Override
  public final Task loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
    // The buffer from an earlier score load is passed in, so paging continues from the scores
    // already held.
    final MoreScoresCall call = new MoreScoresCall(buffer, maxResults, pageDirection);
    return client.execute(call);
  }

  @Override
  public final Task loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
    return loadPlayerCenteredScores(leaderboardId, span, leaderboardCollection, maxResults, false);
  }

  @Override
  public final Task loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
    // The last argument 3 marks player-centered scores; loadTopScores sends the same fields with
    // 2.
    final ScoresCall call = new ScoresCall(leaderboardId, span, leaderboardCollection, maxResults, forceReload, 3);
    return client.execute(call);
  }

  @Override
  public final Task loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults) {
    return loadTopScores(leaderboardId, span, leaderboardCollection, maxResults, false);
  }

  @Override
  public final Task loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
    final ScoresCall call = new ScoresCall(leaderboardId, span, leaderboardCollection, maxResults, forceReload, 2);
    return client.execute(call);
  }

  @Override
  public final void submitScore(String leaderboardId, long score) {
    // The call is still executed, but its Task is thrown away, so the caller cannot see success or
    // failure.
    client.execute(new hz0(leaderboardId, score));
  }

  @Override
  public final Task submitScoreImmediate(String leaderboardId, long score) {
    return client.execute( new hz0(leaderboardId, score));
  }

  @Override
  public final void submitScore(String leaderboardId, long score, String scoreTag) {
    // Same as the two-argument form with a score tag added; ScoreSubmitCall is used instead of
    // hz0.
    client.execute(new ScoreSubmitCall(leaderboardId, score, scoreTag));
  }

  @Override
  public final Task submitScoreImmediate(String leaderboardId, long score, String scoreTag) {
    return client.execute(new ScoreSubmitCall(
      leaderboardId,
      score,
      scoreTag));
  }
}
