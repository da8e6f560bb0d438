package com.miraro.chatbot.net.command;

import android.content.Intent;

import com.dravorio.sdk.PZTestBase;
import com.dravorio.sdk.aihelp.PZAIHelp;
import com.miraro.chatbot.ChatMainActivity;
import com.miraro.chatbot.bot.SendChatbotMsgTask;
import com.miraro.chatbot.core.http.GetSSIInfoTask;
import com.miraro.chatbot.core.mqtt.ResponseData;
import com.miraro.chatbot.op.ChatMainFragment;
import com.miraro.chatbot.sdk.ELvaChatServiceSdk;
import com.miraro.chatbot.view.ChatServiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AIHelp as the SDK drives it, and the chatbot's auto-reply command. */
public class CBAutoPlayerSendMsgCommandTest extends PZTestBase {

    /**
     * The answer has two tags and two actions. The message keeps only the last tag and joins
     * actions and replies with '|'.
     */
    private static final String ANSWER = "{\"msg\":\"Try a restart\",\"question\":\"game crash\",\"timeMillis\":1700000000000,"
            + "\"alicekm\":{\"type\":\"faq\",\"id\":\"k12\"},\"url\":{\"title\":\"Guide\",\"content\":\"https://help.example/g\"},"
            + "\"url2\":{\"title\":\"Form\",\"content\":\"https://help.example/f\",\"type\":\"9\",\"id\":\"s4\"},"
            + "\"actions\":[{\"action\":\"a1\",\"reply\":\"r1\"},{\"action\":\"a2\",\"reply\":\"r2\"}],"
            + "\"tags\":[{\"name\":\"crash\",\"id\":5},{\"name\":\"login\",\"id\":6}]}";

    private ChatMainActivity activity;
    private ChatMainFragment fragment;

    private void openChatScreens() {
        // Both chat screens are opened so the answer can be checked as it reaches each one.
        activity = Robolectric.buildActivity(ChatMainActivity.class).setup().get();
        Robolectric.buildActivity(ChatServiceActivity.class).setup();
        // The fragment is taken from ChatServiceActivity after that activity is set up.
        fragment = ChatServiceActivity.getChatFragment();
    }

    /** Waits (bounded) for work of the SDK's own threads. */
    private static void waitUntil(Callable<Boolean> done) throws Exception {
        // It polls at most 250 times at 20 ms, about 5 s. It does not fail on timeout; the
        // assertions after it do.
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    public void initGetsConfigAndShowFAQsOpensFaqWithContactButton() throws Exception {
        host.init();
        // The config arrives on the SDK's own threads, hence the wait.
        waitUntil(() -> ELvaChatServiceSdk.get("appKey") != null);
        assertEquals("aihelp-key", ELvaChatServiceSdk.get("appKey"));
        assertEquals("aihelp.local", ELvaChatServiceSdk.get("domain"));
        assertEquals("aihelp-app", ELvaChatServiceSdk.get("appId"));

        host.bridge.showFAQs();
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(ChatServiceActivity.class.getName(), intent.getComponent().getClassName());
        // FAQs open with the contact button flag set to 1.
        assertEquals(1, ((HashMap<?, ?>) intent.getSerializableExtra("config")).get("showContactButtonFlag"));
    }

    @Test
    public void enterGameAndGameInfoReachAIHelp() {
        host.init();
        host.bridge.enterGame("{\"playerId\":\"p42\",\"playerName\":\"Mira\",\"serverId\":\"s3\",\"level\":\"9\"}");
        host.bridge.setGameInfo("{\"gameVersion\":\"1.2\",\"resVersion\":\"7\",\"language\":\"de\"}");
        // playerId and playerName reach AIHelp as userId and userName, and language comes from
        // setGameInfo.
        assertEquals("p42", ELvaChatServiceSdk.get("userId"));
        assertEquals("Mira", ELvaChatServiceSdk.get("userName"));
        assertEquals("s3", ELvaChatServiceSdk.get("serverId"));
        assertEquals("de", ELvaChatServiceSdk.get("language"));
    }

    @Test
    public void initWithAMissingValueIsSkipped() {
        // An empty second value skips init, so no appKey is set and showFAQs opens nothing.
        PZAIHelp.getInstance().init(host.activity, "aihelp-key", "", "aihelp-app");
        assertNull(ELvaChatServiceSdk.get("appKey"));
        PZAIHelp.getInstance().showFAQs();
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }

    @Test
    public void commandCarriesNameAndParams() {
        // With true the params add imgFlag and answer_type wildcard; with false and "0" only msg
        // is sent.
        CBAutoPlayerSendMsgCommand command = new CBAutoPlayerSendMsgCommand("my game crashed", "1", true);
        assertEquals("alice.message.chat", command.getCommandName());
        Map<String, Object> expected = new HashMap<>();
        expected.put("msg", "my game crashed");
        expected.put("imgFlag", "1");
        expected.put("answer_type", "wildcard");
        assertEquals(expected, command.getParam());

        expected.clear();
        expected.put("msg", "hello");
        assertEquals(expected, new CBAutoPlayerSendMsgCommand("hello", "0", false).getParam());
    }

    @Test
    public void answerReachesOpenChatScreensAndItsLogIsUploaded() throws Exception {
        openChatScreens();
        new CBAutoPlayerSendMsgCommand("crash", "0", true).handleResponse(new ResponseData(ANSWER));

        Map<String, String> expected = new HashMap<>();
        // timeMillis becomes timeStamp as text, originalData holds the raw answer, and tagName and
        // tagId come from the last tag.
        String[] pairs = {"timeStamp", "1700000000000", "msg", "Try a restart", "question", "game crash",
                "commentStatus", "1", "alicekmType", "faq", "alicekmId", "k12", "replyType", "0",
                "urlTitle", "Guide", "urlContent", "https://help.example/g", "url2Title", "Form",
                "url2Content", "https://help.example/f", "url2Type", "9", "url2Id", "s4",
                "actionStr", "a1|a2", "replyStr", "r1|r2", "originalData", ANSWER, "tagName", "login", "tagId", "6"};
        for (int i = 0; i < pairs.length; i += 2) {
            expected.put(pairs[i], pairs[i + 1]);
        }
        assertEquals(expected, activity.getMsgList().get(0));
        assertEquals(expected, fragment.getMsgList().get(0));
        // The tag list itself keeps both tags in their order.
        assertEquals(2, fragment.getTagList().size());
        assertEquals("crash", activity.getTagList().get(0).getTagName());
        assertEquals(6, activity.getTagList().get(1).getTagId());
        waitUntil(() -> !SendChatbotMsgTask.getUploaded().isEmpty());
        assertEquals(ANSWER, SendChatbotMsgTask.getUploaded().get(0));
        // A url2 of type 9 is shown on screen, not sent to SSI.
        assertTrue(GetSSIInfoTask.getRequested().isEmpty());
    }

    @Test
    public void url2OfAnotherTypeGoesToSsiAndAnswerWithoutTagsHasNone() throws Exception {
        openChatScreens();
        CBAutoPlayerSendMsgCommand command = new CBAutoPlayerSendMsgCommand("form", "0", true);
        command.handleResponse(new ResponseData("{\"msg\":\"Fill the form\",\"timeMillis\":5,"
                + "\"alicekm\":{\"type\":\"wildcard\",\"id\":\"w1\"},\"url2\":{\"type\":\"3\",\"id\":\"s9\"}}"));
        // This one answer leads to two SSI requests, and nothing is shown on either screen.
        waitUntil(() -> GetSSIInfoTask.getRequested().size() == 2);
        List<Map<String, String>> ssi = GetSSIInfoTask.getRequested();
        assertEquals(2, ssi.size());
        assertEquals("3", ssi.get(0).get("url2Type"));
        assertEquals("1", ssi.get(0).get("replyType"));
        assertEquals("0", ssi.get(0).get("commentStatus"));
        assertTrue(activity.getMsgList().isEmpty() && fragment.getMsgList().isEmpty());

        // An answer without tags adds no tag keys and leaves the tag list empty, while the SSI
        // requests stay at two.
        command.handleResponse(new ResponseData("{\"msg\":\"Bye\",\"timeMillis\":6}"));
        Map<String, String> shown = fragment.getMsgList().get(0);
        assertEquals("Bye", shown.get("msg"));
        assertFalse(shown.containsKey("tagName"));
        assertTrue(fragment.getTagList().isEmpty());
        assertEquals(1, activity.getMsgList().size());
        assertEquals(2, GetSSIInfoTask.getRequested().size());
    }

    @Test
    public void feedbackAnswerChangesNothing() throws Exception {
        openChatScreens();
        // An answer carrying feedback is ignored: nothing is shown, uploaded or requested.
        new CBAutoPlayerSendMsgCommand("thanks", "0", false).handleResponse(new ResponseData("{\"feedback\":\"1\",\"msg\":\"ok\"}"));
        assertTrue(activity.getMsgList().isEmpty() && fragment.getMsgList().isEmpty());
        assertTrue(SendChatbotMsgTask.getUploaded().isEmpty());
        assertTrue(GetSSIInfoTask.getRequested().isEmpty());
    }
}
