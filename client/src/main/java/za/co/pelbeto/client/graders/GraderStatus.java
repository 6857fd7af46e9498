package za.co.pelbeto.client.graders;

/**
 * The connection state of a grader. Stored by name and read back with valueOf.
 */
public enum GraderStatus
{
	Online,
	Idle,
	Offline
}
