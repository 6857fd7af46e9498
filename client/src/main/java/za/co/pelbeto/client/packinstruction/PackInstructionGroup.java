package za.co.pelbeto.client.packinstruction;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * The five pack instruction slots (0 to 4) of a line or station; the JSON keeps only the instruction ids.
 */
@Getter
@Setter
public class PackInstructionGroup
{
	@Accessors(chain = true)
	private UUID id;
	/**
	 * The instruction id of each slot.
	 */
	private UUID[] instructionIds = new UUID[5];
	/**
	 * The checksum each grader (by grader number) holds for this group.
	 */
	private Map<Integer, Integer> graderChecksums = new HashMap<>();
	@JsonIgnore
	@Getter(lombok.AccessLevel.NONE)
	@Setter(lombok.AccessLevel.NONE)
	private final PackInstruction[] instructions = new PackInstruction[5];

	/**
	 * The instruction id of the slot (0 to 4), also before the instruction is linked.
	 */
	public UUID getInstructionId(int slot)
	{
		return instructions[slot] != null ? instructions[slot].getId() : instructionIds[slot];
	}

	/**
	 * Puts the instruction in the slot (0 to 4).
	 */
	public PackInstructionGroup setInstruction(int slot, PackInstruction instruction)
	{
		instructions[slot] = instruction;
		instructionIds[slot] = instruction == null ? null : instruction.getId();
		return this;
	}

	@JsonIgnore
	public PackInstruction getInstruction1()
	{
		return instructions[0];
	}

	public PackInstructionGroup setInstruction1(PackInstruction instruction)
	{
		return setInstruction(0, instruction);
	}

	@JsonIgnore
	public PackInstruction getInstruction2()
	{
		return instructions[1];
	}

	public PackInstructionGroup setInstruction2(PackInstruction instruction)
	{
		return setInstruction(1, instruction);
	}

	@JsonIgnore
	public PackInstruction getInstruction3()
	{
		return instructions[2];
	}

	public PackInstructionGroup setInstruction3(PackInstruction instruction)
	{
		return setInstruction(2, instruction);
	}

	@JsonIgnore
	public PackInstruction getInstruction4()
	{
		return instructions[3];
	}

	public PackInstructionGroup setInstruction4(PackInstruction instruction)
	{
		return setInstruction(3, instruction);
	}

	@JsonIgnore
	public PackInstruction getInstruction5()
	{
		return instructions[4];
	}

	public PackInstructionGroup setInstruction5(PackInstruction instruction)
	{
		return setInstruction(4, instruction);
	}

	/**
	 * The linked instructions in slot order, empty slots left out.
	 */
	@JsonIgnore
	public List<PackInstruction> getMappedInstructions()
	{
		List<PackInstruction> mapped = new ArrayList<>();
		for (PackInstruction instruction : instructions)
		{
			if (instruction != null)
			{
				mapped.add(instruction);
			}
		}
		return mapped;
	}

	/**
	 * The group checksum: the sum of its instructions' checksums.
	 */
	@JsonIgnore
	public Integer getChecksum()
	{
		return getMappedInstructions().stream()
		                              .map(PackInstruction::getChecksum)
		                              .filter(Objects::nonNull)
		                              .mapToInt(Integer::intValue)
		                              .sum();
	}

	/**
	 * The names of the group's instructions, joined with " / ".
	 */
	@JsonIgnore
	public String getDetailName()
	{
		StringJoiner joiner = new StringJoiner(" / ");
		for (PackInstruction instruction : getMappedInstructions())
		{
			joiner.add(instruction.getName());
		}
		return joiner.toString();
	}
}
