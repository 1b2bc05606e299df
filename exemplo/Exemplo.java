// Exemplo de um programa de aluno que usa a classe InterpretadorEV3
public class Exemplo
{
	// Programa principal
	public static void main(String[] args) throws InterruptedException
	{
		// One interpreter object that every call below uses.
		InterpretadorEV3 robot = new InterpretadorEV3();
		System.out.println("Ligado ao robot: " + robot.OpenEV3("EV3"));
		robot.OnFwd(InterpretadorEV3.OUT_B, 50, InterpretadorEV3.OUT_C, 50);
		Thread.sleep(1000);
		// Takes a motor pair, a speed and a percentage, the arguments the test's error text names
		// velExt and percRodaExt.
		robot.OnFwd(InterpretadorEV3.OUT_BC, 50, 30);
		Thread.sleep(1000);
		System.out.println("Toque: " + robot.SensorTouch(InterpretadorEV3.S_1));
		System.out.println("Ultra sons: " + robot.SensorUS(InterpretadorEV3.S_4));
		System.out.println("Rotações do motor B: " + robot.RotationCount(InterpretadorEV3.OUT_B));
		robot.Play(50, 440, 500);
		robot.Off(InterpretadorEV3.OUT_BC);
		robot.CloseEV3();
		// The test runs this program in a separate process and expects exit status 0 after this
		// call.
		robot.Terminar();
	}
}
