package za.co.pelbeto.messaging.client.graders;

/**
 * A staff member's log in or log out at a grader, buffered per station until it is applied to the timesheets.
 */
public class LogInOutGraderMessage {
}
