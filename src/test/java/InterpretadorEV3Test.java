/*
 * Exercises InterpretadorEV3 the way a student program would, with no robot connected and outside
 * the validity period, so every check is on returned values and on the exact text printed. The
 * saida helper swaps System.out for a buffer around one command and returns what was written. Most
 * tests compare that text with expected messages built from NL and SEM_CANAL. The last test runs
 * the example program in a separate JVM and checks its exit status and output.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.junit.jupiter.api.Test;

// Testes da classe InterpretadorEV3 como um programa de aluno a usa; correm fora do prazo de validade
class InterpretadorEV3Test
{
	/**
	 * println ends each line with this separator, so expected texts must use it to match on any
	 * platform.
	 */
	private static final String NL = System.lineSeparator();
	/**
	 * Expected output each time a command gets past its argument checks to the unconnected
	 * channel; it is compared by full string equality, so any change to its wording breaks several
	 * tests.
	 */
	private static final String SEM_CANAL = "Canal de comunicação não estabelecido. Ligue ao robot!" + NL;

	/**
	 * JUnit Jupiter creates a new test-class instance per test method by default, so each test
	 * gets its own interpreter.
	 */
	private final InterpretadorEV3 robot = new InterpretadorEV3();

	// Correr um comando e devolver o que escreveu em System.out
	private static String saida(Runnable comando)
	{
		PrintStream original = System.out;
		ByteArrayOutputStream escrito = new ByteArrayOutputStream();
		// Autoflush makes each println reach the buffer at once, and UTF-8 is used both here and
		// when decoding below, so accented text such as "comunicação" compares equal.
		System.setOut(new PrintStream(escrito, true, StandardCharsets.UTF_8));
		try
		{
			comando.run();
		}
		finally
		{
			// Restoring in finally matters because assertions inside the command throw; without it
			// later output would stay redirected into a buffer nobody reads.
			System.setOut(original);
		}
		return escrito.toString(StandardCharsets.UTF_8);
	}

	// Fora do prazo aparece a janela vermelha de aviso
	@Test
	void janelaForaDoPrazo()
	{
		new InterpretadorEV3();
		Frame[] janelas = Frame.getFrames();
		// Takes the last frame as the one just opened by the constructor; the cast throws
		// ClassCastException if that frame is not a JFrame.
		JFrame janela = (JFrame) janelas[janelas.length - 1];
		assertEquals("Classe InterpretadorEV3_2022 © Rui Costa", janela.getTitle());
		assertTrue(janela.isVisible());
		// Expects the content pane's first component to be a JPanel whose first component is the
		// warning text area.
		JTextArea texto = (JTextArea) ((JPanel) janela.getContentPane().getComponent(0)).getComponent(0);
		assertTrue(texto.getText().startsWith("Versão Fora do Prazo de Validade"), texto.getText());
	}

	// OpenEV3 não liga fora do prazo e recusa nomes com mais de 16 caracteres
	@Test
	void abrirCanal()
	{
		String s = saida(() ->
		{
			assertFalse(robot.OpenEV3("EV3"));
			assertFalse(robot.OpenEV3("12345678901234567"));
		});
		// The whole output is this one line, so the first call with a valid name must print
		// nothing at all; the second name is 17 characters, one over the limit.
		assertEquals("OpenEV3(string)A string 12345678901234567 só pode conter 16 caracteres." + NL, s);
	}

	// Comandos de motor e de som com argumentos válidos chegam ao canal, que não está ligado
	@Test
	void comandosSemCanal()
	{
		Runnable[] comandos =
		{
			() -> robot.OnFwd(InterpretadorEV3.OUT_BC, 50, 30),
			() -> robot.OnFwd(InterpretadorEV3.OUT_B, 50, InterpretadorEV3.OUT_C, -50),
			() -> robot.OnFwd(InterpretadorEV3.OUT_A, 100),
			() -> robot.OnRev(InterpretadorEV3.OUT_B, 50, InterpretadorEV3.OUT_C, 50),
			() -> robot.OnRev(InterpretadorEV3.OUT_D, -100),
			() -> robot.Off(InterpretadorEV3.OUT_BC),
			() -> robot.Float(InterpretadorEV3.OUT_A),
			() -> robot.ResetAll(),
			() -> robot.Play(50, 440, 500),
			() -> robot.CloseEV3()
		};
		// Each command is captured on its own, so each must print exactly one no-channel message
		// and nothing else.
		for(Runnable comando : comandos)
			assertEquals(SEM_CANAL, saida(comando));
	}

	// Cada verificação de argumentos escreve o seu erro e liberta a exclusão mútua
	@Test
	void comandosComArgumentosIlegais()
	{
		String s = saida(() ->
		{
			// OUT_A is a single motor where this overload expects a pair of motors.
			robot.OnFwd(InterpretadorEV3.OUT_A, 50, 30);
			robot.OnFwd(InterpretadorEV3.OUT_BC, 101, 30);
			robot.OnFwd(InterpretadorEV3.OUT_BC, 50, -1);
			robot.OnFwd(InterpretadorEV3.OUT_AB, 50, InterpretadorEV3.OUT_C, 50);
			robot.OnFwd(InterpretadorEV3.OUT_B, -101, InterpretadorEV3.OUT_C, 50);
			robot.OnFwd(InterpretadorEV3.OUT_B, 50, 0, 50);
			robot.OnFwd(InterpretadorEV3.OUT_B, 50, InterpretadorEV3.OUT_C, 101);
			robot.OnFwd(InterpretadorEV3.OUT_AB, 50);
			robot.OnFwd(InterpretadorEV3.OUT_A, 101);
			robot.OnRev(16, 50, InterpretadorEV3.OUT_C, 50);
			robot.OnRev(InterpretadorEV3.OUT_B, 101, InterpretadorEV3.OUT_C, 50);
			robot.OnRev(InterpretadorEV3.OUT_B, 50, InterpretadorEV3.OUT_CD, 50);
			robot.OnRev(InterpretadorEV3.OUT_B, 50, InterpretadorEV3.OUT_C, -101);
			robot.OnRev(0, 50);
			robot.OnRev(InterpretadorEV3.OUT_A, 101);
			robot.Off(InterpretadorEV3.OUT_A | InterpretadorEV3.OUT_B | InterpretadorEV3.OUT_C);
			robot.Float(15);
			// ResetAll takes no arguments, so it reaches the channel and prints the final
			// no-channel line; it must still run after all the rejected calls above.
			robot.ResetAll();
		});
		String[] erros =
		{
			"OnFwd(motores, velExt, percRodaExt)- Erro: Identificação de dois motores ilegal!",
			"OnFwd(motores, velExt, percRodaExt)- Erro: Velocidade ilegal!",
			"OnFwd(motores, velExt, percRodaExt)- Erro: Percentagem ilegal!",
			"OnFWD(motor1, vel1, motor2, vel2)- Erro: Identificação do motor ilegal!",
			"OnFWD(motor1, vel1, motor2, vel2)- Erro: Velocidade ilegal!",
			"OnFWD(motor1, vel1, motor2, vel2)- Erro: Identificação do motor ilegal!",
			"OnFWD(motor1, vel1, motor2, vel2)- Erro: Velocidade ilegal!",
			"OnFWD(motor, vel)- Erro: Identificação do motor ilegal!",
			"OnFWD(motor, vel)- Erro: Velocidade ilegal!",
			"OnRev(motor1, vel1, motor2, vel2)- Erro: Identificação do motor ilegal!",
			"OnRev(motor1, vel1, motor2, vel2)- Erro: Velocidade ilegal!",
			"OnRev(motor1, vel1, motor2, vel2)- Erro: Identificação do motor ilegal!",
			"OnRev(motor1, vel1, motor2, vel2)- Erro: Velocidade ilegal!",
			"OnRev(motor, vel)- Erro: Identificação do motor ilegal!",
			"OnRev(motor, vel)- Erro: Velocidade ilegal!",
			"Off(motores)- Erro: Identificação de motor ou motores ilegal!",
			"Float(motores)- Erro: Identificação de motor ou motores ilegal!"
		};
		// The errors must appear in the same order as the calls, one per call, each on its own
		// line.
		assertEquals(String.join(NL, erros) + NL + SEM_CANAL, s);
	}

	// As leituras dão -2 sem canal e com porto ou motor ilegal
	@Test
	void leituras()
	{
		String s = saida(() ->
		{
			assertEquals(-2, robot.RotationCount(InterpretadorEV3.OUT_A));
			assertArrayEquals(new int[] {-2, -2}, robot.RotationCount(InterpretadorEV3.OUT_B, InterpretadorEV3.OUT_C));
			assertEquals(-2, robot.SensorTouch(InterpretadorEV3.S_1));
			assertEquals(-2, robot.SensorLight(InterpretadorEV3.S_2));
			assertEquals(-2, robot.SensorUS(InterpretadorEV3.S_3));
			assertEquals(-2, robot.SensorCompass(InterpretadorEV3.S_4));
			assertArrayEquals(new byte[] {-2, -2}, robot.GetTypeMode(InterpretadorEV3.S_1));
		});
		// Seven reading calls with legal ports or motors, so the no-channel message appears seven
		// times and each call returns -2.
		assertEquals(SEM_CANAL.repeat(7), s);
		s = saida(() ->
		{
			// With illegal identifiers each reading prints its own error and returns -2 without
			// printing the no-channel message; only ResetAll at the end does.
			assertEquals(-2, robot.RotationCount(InterpretadorEV3.OUT_AB));
			assertArrayEquals(new int[] {-2, -2}, robot.RotationCount(0, InterpretadorEV3.OUT_C));
			assertArrayEquals(new int[] {-2, -2}, robot.RotationCount(InterpretadorEV3.OUT_B, 3));
			assertEquals(-2, robot.SensorTouch(4));
			assertEquals(-2, robot.SensorLight(-1));
			assertEquals(-2, robot.SensorUS(4));
			assertEquals(-2, robot.SensorCompass(4));
			assertArrayEquals(new byte[] {-2, -2}, robot.GetTypeMode(4));
			robot.ResetAll();
		});
		String[] erros =
		{
			"RotationCount(motor)- Erro: Identificação do motor ilegal!",
			"RotationCount(motor1, motor2)- Erro: Identificação do motor ilegal!",
			"RotationCount(motor1, motor2)- Erro: Identificação do motor ilegal!",
			"SensorTouch(sensor)- Erro: Identificação do porto é ilegal!",
			"SensorLight(sensor)- Erro: Identificação do porto é ilegal!",
			"SensorUS(sensor)- Erro: Identificação do porto é ilegal!",
			"SensorCompass(sensor)- Erro: Identificação do porto é ilegal!",
			"GetTypeMode(porto)- Erro: Identificação do porto é ilegal!"
		};
		assertEquals(String.join(NL, erros) + NL + SEM_CANAL, s);
	}

	// O exemplo, que acaba com Terminar(), sai com estado 0
	@Test
	void exemploTerminaComSucesso() throws Exception
	{
		File registo = File.createTempFile("exemplo", ".txt");
		String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
		// Passing a .java file to the java launcher compiles and runs it in one step. The path is
		// relative, so the test must run from the project root, and the current class path lets
		// the example find InterpretadorEV3.
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "exemplo/Exemplo.java")
			.redirectErrorStream(true).redirectOutput(registo).start();
		boolean terminou = p.waitFor(60, TimeUnit.SECONDS);
		// Kills the process if it is still running after the wait, so a hung example cannot
		// outlive the test.
		p.destroyForcibly();
		String s = new String(Files.readAllBytes(registo.toPath()));
		// Checked before exitValue, which throws if the process has not exited.
		assertTrue(terminou, s);
		assertEquals(0, p.exitValue(), s);
		// Matches only the unaccented start of the no-channel message, so the check does not
		// depend on the charset used by new String above.
		assertTrue(s.contains("Canal de comunica"), s);
	}
}
